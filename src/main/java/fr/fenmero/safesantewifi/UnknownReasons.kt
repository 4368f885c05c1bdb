/*
 * Holds fixed French explanations for criteria left unknown, each naming why its criterion could
 * not be settled; as const values they are inlined at compile time wherever used.
 */
package fr.fenmero.safesantewifi

/**
 * Phrases d'explication pour les critères laissés « Inconnu ».
 */
object UnknownReasons {
    const val CLIENT_ISOLATION =
        "Non testable avec un seul appareil : nécessite un test entre deux appareils sur le même réseau, ou une vérification directe de la configuration de la borne."

    const val BAND_STEERING_SANS_SCAN =
        "Non détecté (nécessite un scan récent pour vérifier ce réseau)."

    /**
     * Differs from the no-scan cases: a scan did run, but it did not provide the needed
     * information.
     */
    const val DOT11_IE_ABSENTES =
        "Informations non fournies par ce scan sur cet appareil."

    /**
     * Applies below Android 11 (API level 30), the minimum this text states.
     */
    const val DOT11_SDK_INSUFFISANT =
        "Non vérifiable sur cette version d'Android (nécessite Android 11 / API 30 ou supérieur)."

    const val DOT11_SANS_SCAN =
        "Lancez un scan pour détecter ce réseau et calculer ce critère."

    const val PORTS_NON_TESTES =
        "Pas encore testé — saisissez un nom d'hôte et lancez le test de connectivité."

    const val NON_TESTABLE_SANS_CONNEXION =
        "Non vérifiable sans connexion au réseau."
}
