/*
 * Checks WifiComplianceAnalyzer's rules on scan results built by the WifiDevice stubs: grouping by
 * SSID, the frequency, security and roaming rules, and how the global verdict comes from them.
 * Most tests go through groupAndAnalyze, so each expectation covers both the rule for one access
 * point and how it is combined across an SSID.
 */
package fr.fenmero.safesantewifi

import fr.fenmero.safesantewifi.CriterionStatus.INFO
import fr.fenmero.safesantewifi.CriterionStatus.KO
import fr.fenmero.safesantewifi.CriterionStatus.OK
import fr.fenmero.safesantewifi.CriterionStatus.UNKNOWN
import fr.fenmero.safesantewifi.stubs.WifiDevice.accessPoint
import fr.fenmero.safesantewifi.stubs.WifiDevice.element
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComplianceRulesTest {

    /**
     * Capabilities of a WPA2 pre-shared-key network, which the security rule accepts; tests that
     * vary another criterion share it.
     */
    private val psk = "[WPA2-PSK-CCMP][ESS]"

    private fun analyze(vararg aps: android.net.wifi.ScanResult) =
        WifiComplianceAnalyzer.groupAndAnalyze(aps.toList())

    @Test
    fun groupsBySsidSkipsHiddenOnesCountsDistinctBssidsAndSortsByName() {
        // Five results: a hidden SSID, the same "beta" BSSID seen twice, and "beta" on both 2412
        // and 5180 MHz.
        val analyses = analyze(
            accessPoint("beta", "02:00:00:00:00:01", psk, 2412),
            accessPoint("", "02:00:00:00:00:02", psk, 2412),
            accessPoint("Alpha", "02:00:00:00:00:03", psk, 2412),
            accessPoint("beta", "02:00:00:00:00:01", psk, 2412),
            accessPoint("beta", "02:00:00:00:00:04", psk, 5180),
        )
        // The empty SSID is dropped and the repeated BSSID counts once, so "beta" has 2 (…01 and
        // …04); "Alpha" sorts first.
        assertEquals(listOf("Alpha" to 1, "beta" to 2), analyses.map { it.ssid to it.bssidCount })
        assertEquals(INFO, analyses[1].bandSteering.status)
        assertEquals("Aucune bande jumelle détectée sur ce SSID", analyses[0].bandSteering.detail)
        // A scan alone leaves DHCP, ports and proxy UNKNOWN; the connected-network tests fill them
        // in.
        assertEquals(listOf(UNKNOWN, UNKNOWN, UNKNOWN), listOf(analyses[0].dhcp, analyses[0].ports, analyses[0].proxy).map { it.status })
    }

    @Test
    fun frequencyNeedsOne24GhzAccessPoint() {
        // No frequency at all is UNKNOWN, while 5180 and 5955 with no 2,4 GHz value are KO; one
        // 2,4 GHz value gives OK, with a dual-band detail when 5 GHz is also present.
        assertEquals(UNKNOWN, WifiComplianceAnalyzer.analyzeFrequency(emptyList()).status)
        assertEquals(KO, WifiComplianceAnalyzer.analyzeFrequency(listOf(5180, 5955)).status)
        assertEquals(CriterionResult(OK, "Dual-band avec 2,4 GHz disponible"), WifiComplianceAnalyzer.analyzeFrequency(listOf(5180, 2462)))
        assertEquals(CriterionResult(OK, "2,4 GHz détecté"), WifiComplianceAnalyzer.analyzeFrequency(listOf(2412)))
    }

    @Test
    fun securityAcceptsOnlyPreSharedKeysWithoutWpa3() {
        // In order: WPA2/WPA3 transition, enterprise, WEP, open, WPA2-PSK, WPA-PSK with TKIP and
        // null; only the two pre-shared-key strings without SAE pass.
        val statuses = listOf("[RSN-PSK+SAE-CCMP][ESS]", "[WPA2-EAP-CCMP]", "[WEP][ESS]", "[ESS]", psk, "[WPA-PSK-TKIP]", null)
            .map { WifiComplianceAnalyzer.analyzeSecurity(it).status }
        assertEquals(listOf(KO, KO, KO, KO, OK, OK, KO), statuses)
        // The worst access point of a SSID decides for all of it, whatever the scan order.
        val mixed = analyze(accessPoint("x", "02:00:00:00:00:01", psk, 2412), accessPoint("x", "02:00:00:00:00:02", "[WPA3-SAE]", 2412))
        assertEquals(KO, mixed.single().security.status)
    }

    @Test
    fun roamingElementsAggregateWorstCaseOverAccessPoints() {
        val ssid = element(0, "x".toByteArray())
        // One SSID over four access points: only an SSID element, an added element 54, elements 70
        // and 127 with BSS Transition set, and no elements.
        val analysis = analyze(
            accessPoint("x", "02:00:00:00:00:01", psk, 2412, listOf(ssid)),
            accessPoint("x", "02:00:00:00:00:02", psk, 2412, listOf(ssid, element(54, byteArrayOf(1, 2, 0)))),
            accessPoint("x", "02:00:00:00:00:03", psk, 2412, listOf(element(70, byteArrayOf(0)), element(127, byteArrayOf(0, 0, 0x08)))),
            accessPoint("x", "02:00:00:00:00:04", psk, 2412, emptyList()),
        ).single()
        // Combined over the four, 802.11r ends KO and 802.11k and 802.11v end INFO; that KO alone
        // makes the SSID INCOMPATIBLE.
        assertEquals(listOf(KO, INFO, INFO), listOf(analysis.dot11r, analysis.dot11k, analysis.dot11v).map { it.status })
        assertEquals(NetworkVerdict.INCOMPATIBLE, analysis.getGlobalVerdict())

        // BSS Transition is bit 3 of the third byte: too short or another bit means not announced.
        val plain = analyze(
            accessPoint("y", "02:00:00:00:00:05", psk, 2412, listOf(element(127, byteArrayOf(0x08, 0x08)))),
            accessPoint("y", "02:00:00:00:00:06", psk, 2412, listOf(element(127, byteArrayOf(0, 0, 0x04)))),
            accessPoint("y", "02:00:00:00:00:07", psk, 2412, emptyList()),
        ).single()
        assertEquals(listOf(OK, OK, OK), listOf(plain.dot11r, plain.dot11k, plain.dot11v).map { it.status })
        assertEquals(NetworkVerdict.COMPATIBLE, plain.getGlobalVerdict())

        // A lone access point with no elements gives UNKNOWN instead of OK, which the verdict
        // turns into A_VERIFIER.
        val silent = analyze(accessPoint("z", "02:00:00:00:00:08", psk, 2412, emptyList())).single()
        assertEquals(UNKNOWN, silent.dot11v.status)
        assertEquals(NetworkVerdict.A_VERIFIER, silent.getGlobalVerdict())
    }

    @Test
    fun verdictRestsOnFrequencySecurityAnd80211rOnly() {
        val base = analyze(accessPoint("x", "02:00:00:00:00:01", psk, 2412)).single()
        val unknown = CriterionResult(UNKNOWN, "?")
        val ko = CriterionResult(KO, "!")
        // KO on 802.11k, client isolation or ports leaves the verdict COMPATIBLE.
        assertEquals(NetworkVerdict.COMPATIBLE, base.copy(dot11k = ko, clientIsolation = ko, ports = ko).getGlobalVerdict())
        assertEquals(NetworkVerdict.A_VERIFIER, base.copy(frequency = unknown).getGlobalVerdict())
        // KO outweighs UNKNOWN: one KO criterion makes the verdict INCOMPATIBLE even beside an
        // UNKNOWN one.
        assertEquals(NetworkVerdict.INCOMPATIBLE, base.copy(frequency = unknown, security = ko).getGlobalVerdict())
    }
}
