package fr.fenmero.safesantewifi

/**
 * Only OK passes; callers such as testPorts treat every other status as failure.
 */
enum class CriterionStatus {
    OK, KO,

    /** Indéterminé. */
    UNKNOWN,

    /** Information contextuelle, ni conforme ni non conforme. */
    INFO
}
