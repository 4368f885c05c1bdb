/*
 * Holds one check's outcome: a status plus its detail text, which may span several lines.
 */
package fr.fenmero.safesantewifi

data class CriterionResult(val status: CriterionStatus, val detail: String)
