/*
 * Groups one CriterionResult for each speed-test measurement: latency, download and upload.
 */
package fr.fenmero.safesantewifi

data class SpeedTestResult(
    val latency: CriterionResult,
    val download: CriterionResult,
    val upload: CriterionResult,
)
