package fr.fenmero.safesantewifi

import android.net.wifi.ScanResult
import android.os.Build

/**
 * Analyse les résultats d'un scan Wi-Fi brut et les regroupe par SSID.
 *
 * La présence simultanée du même SSID en 2,4 GHz et en 5/6 GHz (band steering possible)
 * est signalée avec le statut INFO.
 *
 * Les critères se répartissent en deux niveaux :
 * – Critères passifs (lus directement depuis les résultats de scan) : fréquence, chiffrement,
 *   éléments d'information 802.11r/k/v (à partir d'Android 11 / API 30).
 * – Critères nécessitant une connexion : laissés inconnus à ce stade.
 */
object WifiComplianceAnalyzer {

    fun groupAndAnalyze(scanResults: List<ScanResult>): List<NetworkAnalysis> {
        return scanResults
            .filter { !it.SSID.isNullOrBlank() }
            .groupBy { it.SSID }
            .map { (ssid, group) -> analyzeGroup(ssid, group) }
            .sortedBy { it.ssid.lowercase() }
    }

    private fun analyzeGroup(ssid: String, group: List<ScanResult>): NetworkAnalysis {
        val frequencies = group.map { it.frequency }
        val has24 = frequencies.any { it in 2400..2500 }
        // Unlike analyzeFrequency, 5896 to 5924 MHz does not count as 5/6 GHz here, so a SSID seen
        // only there with 2,4 GHz reads as having no twin band.
        val has5or6 = frequencies.any { it in 5000..5895 || it >= 5925 }

        val frequencyResult = analyzeFrequency(frequencies)
        // The worst verdict among the SSID's access points decides, as for the other criteria.
        val securityResult = group.map { analyzeSecurity(it.capabilities) }
            .let { all -> all.firstOrNull { it.status == CriterionStatus.KO } ?: all.first() }

        // Les éléments d'information ne sont exposés publiquement que depuis Android 11 (API 30).
        val (dot11r, dot11k, dot11v) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Agrégation des éléments d'information sur tous les BSSID du SSID
            // (agrégat "pire cas" = KO > INFO > OK > UNKNOWN).
            val perBssid = group.map { sr -> analyzeInformationElements(sr) }
            Triple(
                combineIeResults(perBssid) { it.first },
                combineIeResults(perBssid) { it.second },
                combineIeResults(perBssid) { it.third },
            )
        } else {
            val unknown = CriterionResult(CriterionStatus.UNKNOWN, UnknownReasons.DOT11_SDK_INSUFFISANT)
            Triple(unknown, unknown, unknown)
        }

        val bandSteering = CriterionResult(
            status = CriterionStatus.INFO,
            detail = if (has24 && has5or6) "Ce SSID est diffusé à la fois en 2,4 GHz et en 5/6 GHz (band steering possible) — sans impact constaté sur le Doc2U" else "Aucune bande jumelle détectée sur ce SSID",
        )

        // The same BSSID can appear more than once in a scan, so only distinct values are counted.
        val bssidCount = group.map { it.BSSID }.distinct().size

        return NetworkAnalysis(
            ssid = ssid,
            bssidCount = bssidCount,
            frequency = frequencyResult,
            security = securityResult,
            dot11r = dot11r,
            dot11k = dot11k,
            dot11v = dot11v,
            bandSteering = bandSteering,
            // Ces critères ne sont pas vérifiables depuis le scan brut.
            clientIsolation = NetworkAnalysis.unknownClientIsolation(),
            dhcp = NetworkAnalysis.unknownWithoutConnection(),
            ports = NetworkAnalysis.unknownWithoutConnection(),
            proxy = NetworkAnalysis.unknownWithoutConnection(),
        )
    }

    /**
     * Le Doc2U est exclusivement 2,4 GHz. Si au moins un BSSID du SSID est sur 2,4 GHz,
     * le critère est OK. Si le SSID n'est diffusé qu'en 5/6 GHz, c'est KO.
     *
     * La présence d'une bande jumelle est signalée séparément (band steering).
     */
    fun analyzeFrequency(frequenciesMhz: List<Int>): CriterionResult {
        val has24 = frequenciesMhz.any { it in 2400..2500 }
        val has5or6 = frequenciesMhz.any { it >= 5000 }
        return when {
            // isEmpty must come first: an empty list also has no 2,4 GHz and would otherwise fall
            // through to KO.
            frequenciesMhz.isEmpty() -> CriterionResult(CriterionStatus.UNKNOWN, "Fréquence inconnue")
            // Having a 5/6 GHz twin does not lower the result; any 2,4 GHz BSSID is enough for OK.
            has24 -> CriterionResult(CriterionStatus.OK, if (has5or6) "Dual-band avec 2,4 GHz disponible" else "2,4 GHz détecté")
            else -> CriterionResult(CriterionStatus.KO, "Aucun signal 2,4 GHz détecté pour ce SSID (5/6 GHz uniquement) — le Doc2U ne fonctionne qu'en 2,4 GHz")
        }
    }

    fun analyzeSecurity(capabilities: String?): CriterionResult {
        val caps = capabilities ?: ""
        return when {
            // Order matters: SAE and EAP are tested before PSK, so a mixed WPA2/WPA3 network such
            // as "[RSN-PSK+SAE-CCMP]" is KO, not OK.
            caps.contains("SAE") || caps.contains("WPA3") -> CriterionResult(CriterionStatus.KO, "WPA3 détecté — non supporté par le Doc2U, requiert WPA2-Personal")
            caps.contains("EAP") -> CriterionResult(CriterionStatus.KO, "WPA/WPA2-Enterprise (EAP) détecté — non supporté, requiert WPA2-Personal")
            caps.contains("WEP") -> CriterionResult(CriterionStatus.KO, "WEP détecté — protocole obsolète, non conforme")
            caps.contains("WPA2") && caps.contains("PSK") -> CriterionResult(CriterionStatus.OK, "WPA2-Personal détecté")
            caps.contains("PSK") -> CriterionResult(CriterionStatus.OK, "Authentification par clé partagée détectée (WPA/WPA2-Personal)")
            else -> CriterionResult(CriterionStatus.KO, "Réseau ouvert ou protocole non identifié — le Doc2U requiert WPA2-Personal")
        }
    }

    private fun analyzeInformationElements(scanResult: ScanResult): Triple<CriterionResult, CriterionResult, CriterionResult> {
        // Any failure reading the elements is treated like an absent list, giving UNKNOWN for all
        // three criteria.
        val elements = try {
            scanResult.informationElements
        } catch (e: Exception) {
            null
        }

        if (elements.isNullOrEmpty()) {
            val unknown = CriterionResult(CriterionStatus.UNKNOWN, UnknownReasons.DOT11_IE_ABSENTES)
            return Triple(unknown, unknown, unknown)
        }

        val hasMobilityDomain = elements.any { it.id == ID_MOBILITY_DOMAIN }
        val hasRmCapabilities = elements.any { it.id == ID_RM_ENABLED_CAPABILITIES }

        // BSS Transition : élément étendu #127, bit 3 (0x08) dans l'octet d'index 2.
        val extendedCaps = elements.find { it.id == ID_EXTENDED_CAPABILITIES }
        // A valid-looking flag requires more than two bytes left, so index position+2 stays within
        // the limit. The absolute get leaves the buffer position unchanged.
        val hasBssTransition = extendedCaps != null && run {
            val bytes = extendedCaps.getBytes()
            // Lecture relative à la position courante du tampon.
            bytes.remaining() > 2 && (bytes.get(bytes.position() + 2).toInt() and 0x08) != 0
        }

        val dot11r = if (hasMobilityDomain) {
            CriterionResult(CriterionStatus.KO, "802.11r (Fast BSS Transition) actif — doit être désactivé")
        } else {
            CriterionResult(CriterionStatus.OK, "802.11r non annoncé")
        }
        // INFO, pas KO : sans impact constaté sur le Doc2U.
        val dot11k = if (hasRmCapabilities) {
            CriterionResult(CriterionStatus.INFO, "802.11k (Neighbor Report) actif — sans impact constaté sur le Doc2U")
        } else {
            CriterionResult(CriterionStatus.OK, "802.11k non annoncé")
        }
        val dot11v = if (hasBssTransition) {
            CriterionResult(CriterionStatus.INFO, "802.11v (BSS Transition Management) actif — sans impact constaté sur le Doc2U")
        } else {
            CriterionResult(CriterionStatus.OK, "802.11v non annoncé")
        }

        return Triple(dot11r, dot11k, dot11v)
    }

    /**
     * Agrège les résultats par BSSID sur les informations d'un même SSID.
     * Priorité de combinaison : KO > INFO > OK > UNKNOWN.
     */
    private fun combineIeResults(
        results: List<Triple<CriterionResult, CriterionResult, CriterionResult>>,
        selector: (Triple<CriterionResult, CriterionResult, CriterionResult>) -> CriterionResult,
    ): CriterionResult {
        val relevant = results.map(selector)
        relevant.firstOrNull { it.status == CriterionStatus.KO }?.let { return it }
        relevant.firstOrNull { it.status == CriterionStatus.INFO }?.let { return it }
        relevant.firstOrNull { it.status == CriterionStatus.OK }?.let { return it }
        // This is reached only when every result is UNKNOWN. The groups built by groupBy are never
        // empty, so first() has an element.
        return relevant.first()
    }

    private const val ID_MOBILITY_DOMAIN = 54
    private const val ID_RM_ENABLED_CAPABILITIES = 70
    private const val ID_EXTENDED_CAPABILITIES = 127
}
