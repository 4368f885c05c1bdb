/*
 * Lists the three possible verdicts for a network: COMPATIBLE, INCOMPATIBLE and A_VERIFIER.
 */
package fr.fenmero.safesantewifi

enum class NetworkVerdict {
    COMPATIBLE,
    INCOMPATIBLE,
    A_VERIFIER,
}
