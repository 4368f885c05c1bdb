package fr.fenmero.safesantewifi

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.core.location.LocationManagerCompat
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Vérifie la configuration du réseau Wi-Fi auquel le téléphone est connecté. Les données
 * Wi-Fi (SSID, fréquence, sécurité, débit) sont lues, par ordre de préférence :
 *
 *  - via [callbackWifiInfo] (NetworkCallback + FLAG_INCLUDE_LOCATION_INFO) ;
 *  - via `NetworkCapabilities.transportInfo` (`WifiInfo`) à partir d'Android 10 ;
 *  - en dernier recours via `WifiManager.connectionInfo` (déprécié).
 *
 * Toutes les fonctions de contrôle retournent un [CriterionResult].
 */
object ConnectedNetworkChecker {

    private const val TAG = "FenmeRoWifi"

    /** Délai de connexion TCP lors des tests de ports. */
    private const val PORT_TIMEOUT_MS = 5000

    /**
     * Informations Wi-Fi les plus récentes reçues via un NetworkCallback. Si elles sont
     * renseignées, elles sont employées de façon privilégiée.
     */
    @Volatile
    var callbackWifiInfo: WifiInfo? = null

    /** Le réseau Wi-Fi actif, ou `null` s'il n'y en a pas. */
    fun getActiveWifiNetwork(context: Context): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(network) ?: return null
        // Returns null when the active network is cellular or otherwise not Wi-Fi, even if Wi-Fi
        // is associated.
        return network.takeIf { caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
    }

    /**
     * Récupère les [WifiInfo] via la méthode la plus riche disponible sur l'appareil,
     * avec un repli progressif selon l'API.
     */
    private fun getWifiInfo(context: Context): WifiInfo? {
        // 1. NetworkCallback + FLAG_INCLUDE_LOCATION_INFO : préférée dès qu'elle a déjà émis.
        callbackWifiInfo?.let { info ->
            Log.d(TAG, "getWifiInfo: via NetworkCallback (FLAG_INCLUDE_LOCATION_INFO), ssid=\"${info.ssid}\"")
            return info
        }

        // With no active Wi-Fi network, step 2 is skipped and only the legacy source is tried.
        val network = getActiveWifiNetwork(context)

        // 2. NetworkCapabilities.transportInfo — disponible dès Android 10 (API 29).
        if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            (cm.getNetworkCapabilities(network)?.transportInfo as? WifiInfo)?.let { info ->
                Log.d(TAG, "getWifiInfo: via NetworkCapabilities.transportInfo, ssid=\"${info.ssid}\"")
                return info
            }
        }

        // 3. WifiManager.connectionInfo — déprécié, utilisé en dernier recours.
        @Suppress("DEPRECATION")
        val legacy = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = legacy.connectionInfo
        Log.d(TAG, "getWifiInfo: repli sur WifiManager.connectionInfo (déprécié), ssid=\"${info?.ssid}\"")
        return info
    }

    /**
     * SSID du réseau Wi-Fi auquel le téléphone est connecté, ou `null` s'il est vide ou
     * masqué (`<unknown ssid>`).
     */
    fun getConnectedSsid(context: Context): String? {
        // Used only for the log below; with location off, the SSID may come back as UNKNOWN_SSID.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val info = getWifiInfo(context) ?: return null
        val rawSsid = info.ssid
        Log.d(TAG, "getConnectedSsid: sdk=${Build.VERSION.SDK_INT} rawSsid=\"$rawSsid\" " +
                "locationEnabled=${LocationManagerCompat.isLocationEnabled(locationManager)} " +
                "networkId=${info.networkId}")
        // Retire uniquement les guillemets de bord, jamais les espaces du SSID.
        return rawSsid?.trim('"')?.takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID }
    }

    /** Fréquence Wi-Fi du réseau connecté, évaluée par [WifiComplianceAnalyzer]. */
    fun getConnectedFrequency(context: Context): CriterionResult {
        val info = getWifiInfo(context)
        // A missing info or a non-positive frequency yields an empty list for the analyzer.
        val frequencies = listOfNotNull(info?.frequency?.takeIf { it > 0 })
        return WifiComplianceAnalyzer.analyzeFrequency(frequencies)
    }

    /**
     * Sécurité du réseau connecté.
     *
     * Sur Android 13+ (API 33), `WifiInfo.getCurrentSecurityType()` donne directement le
     * type de sécurité du réseau associé. Sinon, ou si le type n'est pas reconnu, le
     * résultat fourni par l'appelant ([fallback]) est retourné ; s'il est `null`, le
     * résultat est inconnu.
     */
    fun getConnectedSecurity(
        context: Context,
        fallback: CriterionResult?
    ): CriterionResult {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val type = getWifiInfo(context)?.currentSecurityType
            // A null info gives a null type. Unlisted or unrecognised types fall through to the
            // fallback.
            when (type) {
                WifiInfo.SECURITY_TYPE_SAE ->
                    return CriterionResult(CriterionStatus.KO, "WPA3 (SAE) détecté — non supporté par le Doc2U")
                WifiInfo.SECURITY_TYPE_EAP, WifiInfo.SECURITY_TYPE_EAP_WPA3_ENTERPRISE ->
                    return CriterionResult(CriterionStatus.KO, "WPA2/WPA3-Enterprise (EAP) détecté — non supporté")
                WifiInfo.SECURITY_TYPE_PSK ->
                    return CriterionResult(CriterionStatus.OK, "WPA2-Personal détecté")
                WifiInfo.SECURITY_TYPE_OPEN ->
                    return CriterionResult(CriterionStatus.KO, "Réseau ouvert — le Doc2U requiert WPA2-Personal")
                WifiInfo.SECURITY_TYPE_WEP ->
                    return CriterionResult(CriterionStatus.KO, "WEP détecté — protocole obsolète, non conforme")
            }
        }
        return fallback
            ?: CriterionResult(CriterionStatus.UNKNOWN, "Sécurité non déterminée — relancez un scan pour retrouver ce réseau parmi les réseaux détectés")
    }

    /**
     * Débit de liaison (émission / réception, maximum supporté) et puissance du signal.
     *
     * Ces valeurs sont théoriques, négociées entre la borne et le téléphone, et ne
     * mesurent pas le débit Internet réel.
     */
    fun getLinkSpeed(context: Context): CriterionResult {
        val info = getWifiInfo(context)
            ?: return CriterionResult(CriterionStatus.INFO, "Débit de liaison non disponible")
        // Zero or negative values, including the unknown marker -1, are treated as unavailable.
        val speed = info.linkSpeed.takeIf { it > 0 }
            ?: return CriterionResult(CriterionStatus.INFO, "Débit de liaison non disponible")

        val parts = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val tx = info.txLinkSpeedMbps.takeIf { it > 0 }
            val rx = info.rxLinkSpeedMbps.takeIf { it > 0 }
            // The tx/rx pair is shown only when both values are known.
            if (tx != null && rx != null) parts.add("émission ${tx} / réception ${rx} Mbit/s")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val maxTx = info.maxSupportedTxLinkSpeedMbps.takeIf { it > 0 }
            if (maxTx != null) parts.add("max ${maxTx} Mbit/s")
        }

        val rssi = info.rssi
        // Bounds are inclusive: -50 dBm is "excellent", -60 is "bon" and -65 is "moyen".
        val quality = when {
            rssi >= -50 -> "excellent"
            rssi >= -60 -> "bon"
            rssi >= -70 -> "moyen"
            else -> "faible"
        }

        val detail = buildString {
            append("Débit de liaison : $speed Mbit/s")
            if (parts.isNotEmpty()) append(" (${parts.joinToString(", ")})")
            append("\nSignal : $rssi dBm ($quality)")
            append("\n(débit théorique négocié avec la borne, pas un débit Internet mesuré)")
        }
        return CriterionResult(CriterionStatus.INFO, detail)
    }

    /**
     * État DHCP côté téléphone : [WifiManager.getDhcpInfo] ne donne que le bail obtenu par
     * ce téléphone (IP, passerelle), pas l'état du serveur DHCP lui-même.
     */
    fun getDhcpStatus(context: Context): CriterionResult {
        @Suppress("DEPRECATION")
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifiManager.dhcpInfo
        // An address of 0 means this phone holds no lease.
        return if (dhcp != null && dhcp.ipAddress != 0) {
            CriterionResult(
                CriterionStatus.OK,
                "Bail DHCP obtenu par ce téléphone : IP ${intToIp(dhcp.ipAddress)}, passerelle ${intToIp(dhcp.gateway)} " +
                "(indice indirect : ne garantit pas que le DHCP est actif pour tous les appareils de la borne)"
            )
        } else {
            CriterionResult(
                CriterionStatus.UNKNOWN,
                "Aucun bail DHCP détecté sur ce téléphone — vérifier si l'adressage est statique ou si le DHCP est désactivé côté borne"
            )
        }
    }

    /**
     * Détecte la présence d'un proxy HTTP, d'abord sur le réseau actif puis via la propriété
     * système `http.proxyHost`. Un proxy n'est pas supporté : l'accès doit être direct.
     */
    @Suppress("DEPRECATION")
    fun getProxyStatus(context: Context): CriterionResult {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val linkProperties = cm.getLinkProperties(activeNetwork)
        // The proxy of the active network wins. The system property is read only when that proxy
        // is absent, and a blank value counts as none.
        val host = linkProperties?.httpProxy?.host
            ?: System.getProperty("http.proxyHost")?.takeIf { it.isNotBlank() }

        return if (!host.isNullOrBlank()) {
            CriterionResult(CriterionStatus.KO, "Proxy détecté ($host) — non supporté, un accès direct est requis")
        } else {
            CriterionResult(CriterionStatus.OK, "Aucun proxy configuré — accès direct")
        }
    }

    /**
     * Vérifie que les ports 80 et 443 de [host] sont joignables en TCP depuis [network].
     * `bindSocket` garantit que la connexion passe par ce réseau et non par une autre
     * interface active en parallèle.
     */
    fun testPorts(network: Network, host: String): CriterionResult {
        val port80 = testPort(network, host, 80)
        val port443 = testPort(network, host, 443)
        // Both ports must be OK. They are tried one after the other, so a blocked network can take
        // about twice the 5 s timeout.
        val status = if (port80.status == CriterionStatus.OK && port443.status == CriterionStatus.OK) {
            CriterionStatus.OK
        } else {
            CriterionStatus.KO
        }
        return CriterionResult(status, "Port 80 : ${port80.detail}\nPort 443 : ${port443.detail}")
    }

    private fun testPort(network: Network, host: String, port: Int): CriterionResult {
        var socket: Socket? = null
        return try {
            socket = Socket()
            // Binding must happen before connect; a socket that is already connected cannot be
            // bound.
            network.bindSocket(socket)
            socket.connect(InetSocketAddress(host, port), PORT_TIMEOUT_MS)
            CriterionResult(CriterionStatus.OK, "joignable")
        } catch (e: UnknownHostException) {
            CriterionResult(CriterionStatus.KO, "hôte introuvable ($host)")
        } catch (e: SocketTimeoutException) {
            CriterionResult(CriterionStatus.KO, "délai dépassé — port probablement bloqué en sortie")
        } catch (e: IOException) {
            CriterionResult(CriterionStatus.KO, "échec (${e.message})")
        } catch (e: Exception) {
            CriterionResult(CriterionStatus.KO, "erreur inattendue (${e.message})")
        } finally {
            try {
                socket?.close()
            } catch (_: IOException) {
            }
        }
    }

    /**
     * The int holds the first octet in its lowest byte: 0x0101A8C0 gives 192.168.1.1. Masking with
     * 0xFF after each shift keeps negative values correct.
     */
    private fun intToIp(ip: Int): String =
        "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
}
