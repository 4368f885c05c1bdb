/*
 * Holds the per-criterion results of one analysed Wi-Fi network, identified by its SSID and the
 * number of access points seen, and derives from them both a three-way verdict and the ordered
 * rows shown to the user. The verdict reads only three fixed criteria, while the row list puts the
 * optional measurements, when they were taken, in front of the fixed criteria. The companion
 * builds the UNKNOWN results used when a check cannot run.
 */
package fr.fenmero.safesantewifi

data class NetworkAnalysis(
    val ssid: String,
    val bssidCount: Int,
    val frequency: CriterionResult,
    val security: CriterionResult,
    val dot11r: CriterionResult,
    val dot11k: CriterionResult,
    val dot11v: CriterionResult,
    val bandSteering: CriterionResult,
    val clientIsolation: CriterionResult,
    val dhcp: CriterionResult,
    val ports: CriterionResult,
    val proxy: CriterionResult,
    val linkSpeed: CriterionResult? = null,
    val internetSpeed: SpeedTestResult? = null,
    val doc2uConnectivity: Doc2uConnectivityResult? = null,
) {
    // Verdict basé uniquement sur la fréquence, la sécurité et le 802.11r.
    fun getGlobalVerdict(): NetworkVerdict {
        val testable = listOf(frequency, security, dot11r)
        return when {
            // KO is tested before UNKNOWN, so one failure outweighs any doubt: frequency OK,
            // security UNKNOWN and dot11r KO gives INCOMPATIBLE; an INFO status falls through to
            // COMPATIBLE.
            testable.any { it.status == CriterionStatus.KO } -> NetworkVerdict.INCOMPATIBLE
            testable.any { it.status == CriterionStatus.UNKNOWN } -> NetworkVerdict.A_VERIFIER
            else -> NetworkVerdict.COMPATIBLE
        }
    }

    /**
     * listOfNotNull drops the absent optional measurements, so the list holds the ten fixed
     * criteria alone, or eighteen rows when all measurements are present, each paired with its
     * label string resource.
     */
    fun criteria(): List<Pair<Int, CriterionResult>> = listOfNotNull(
        linkSpeed?.let { R.string.criterion_link_speed to it },
        internetSpeed?.let { R.string.criterion_internet_latency to it.latency },
        internetSpeed?.let { R.string.criterion_internet_download to it.download },
        internetSpeed?.let { R.string.criterion_internet_upload to it.upload },
        doc2uConnectivity?.let { R.string.criterion_doc2u_dns to it.dns },
        doc2uConnectivity?.let { R.string.criterion_doc2u_https to it.https },
        doc2uConnectivity?.let { R.string.criterion_doc2u_polling to it.socketIoPolling },
        doc2uConnectivity?.let { R.string.criterion_doc2u_websocket to it.socketIoWebSocket },
        R.string.criterion_frequency to frequency,
        R.string.criterion_security to security,
        R.string.criterion_dot11r to dot11r,
        R.string.criterion_dot11k to dot11k,
        R.string.criterion_dot11v to dot11v,
        R.string.criterion_band_steering to bandSteering,
        R.string.criterion_client_isolation to clientIsolation,
        R.string.criterion_dhcp to dhcp,
        R.string.criterion_ports to ports,
        R.string.criterion_proxy to proxy,
    )

    companion object {
        fun unknownClientIsolation() = CriterionResult(
            CriterionStatus.UNKNOWN,
            UnknownReasons.CLIENT_ISOLATION
        )

        fun unknownWithoutConnection() = CriterionResult(
            CriterionStatus.UNKNOWN,
            UnknownReasons.NON_TESTABLE_SANS_CONNEXION
        )
    }
}
