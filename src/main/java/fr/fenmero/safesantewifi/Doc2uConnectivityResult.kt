package fr.fenmero.safesantewifi

/** Connectivité vers les endpoints Doc2U. */
data class Doc2uConnectivityResult(
    val dns: CriterionResult,
    val https: CriterionResult,
    val socketIoPolling: CriterionResult,
    val socketIoWebSocket: CriterionResult
)
