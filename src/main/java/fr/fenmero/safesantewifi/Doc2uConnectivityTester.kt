package fr.fenmero.safesantewifi

import android.net.Network
import android.util.Base64
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.net.ssl.SSLSocketFactory

/**
 * Vérifie que le réseau testé laisse passer ce dont le Doc2U a besoin pour joindre son serveur :
 * résolution DNS, HTTPS, puis socket.io en long polling et en WebSocket. Les connexions sont liées
 * au réseau testé ; si une étape échoue, les suivantes sont quand même exécutées.
 */
object Doc2uConnectivityTester {

    private const val DEFAULT_SERVER_URL = "https://app.doc2u.fr"
    private const val TIMEOUT_MS = 10_000
    private const val POLLING_PATH = "/socket.io/?EIO=4&transport=polling"
    private const val WEBSOCKET_PATH = "/socket.io/?EIO=4&transport=websocket"

    /** Valeur fixée par la RFC 6455 pour calculer Sec-WebSocket-Accept. */
    private const val WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    /** Adresse du serveur Doc2U. */
    @Volatile
    var serverUrl = DEFAULT_SERVER_URL

    enum class Step { DNS, HTTPS, POLLING, WEBSOCKET }

    /** Exécute les quatre vérifications sur [network] ; [onStep] rapporte l'étape en cours. */
    fun run(network: Network, onStep: (Step) -> Unit): Doc2uConnectivityResult {
        val server = URL(serverUrl)
        onStep(Step.DNS)
        val dns = runCatchingNetwork("DNS", server) { checkDns(network, server) }
        onStep(Step.HTTPS)
        val https = runCatchingNetwork("HTTPS", server) { checkHttps(network, server) }
        onStep(Step.POLLING)
        val polling = runCatchingNetwork("socket.io (polling)", server) { checkPolling(network, server) }
        onStep(Step.WEBSOCKET)
        val webSocket = runCatchingNetwork("socket.io (WebSocket)", server) { checkWebSocket(network, server) }
        return Doc2uConnectivityResult(dns, https, polling, webSocket)
    }

    private fun checkDns(network: Network, server: URL): CriterionResult {
        val addresses = network.getAllByName(server.host)
        return CriterionResult(
            CriterionStatus.OK,
            "DNS : ${server.host} résolu (${addresses.joinToString { it.hostAddress.orEmpty() }})"
        )
    }

    private fun checkHttps(network: Network, server: URL): CriterionResult {
        val connection = InternetSpeedTester.openConnection(network, server)
        try {
            return CriterionResult(CriterionStatus.OK, "HTTPS : le serveur répond (HTTP ${connection.responseCode})")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Poignée de main Engine.IO en long polling : la réponse commence par le paquet « open »
     * (type 0) dont le JSON porte l'identifiant de session ; les paquets suivants en sont séparés
     * par le caractère 0x1E.
     */
    private fun checkPolling(network: Network, server: URL): CriterionResult {
        val connection = InternetSpeedTester.openConnection(network, URL(server, POLLING_PATH))
        try {
            val code = connection.responseCode
            if (code != 200) {
                return CriterionResult(CriterionStatus.KO, "socket.io (polling) : le serveur a répondu HTTP $code")
            }
            val openPacket = connection.inputStream.bufferedReader().use { it.readText() }.substringBefore('\u001e')
            val sid = if (openPacket.startsWith("0")) {
                runCatching { JSONObject(openPacket.substring(1)).optString("sid") }.getOrDefault("")
            } else {
                ""
            }
            return if (sid.isNotEmpty()) {
                CriterionResult(CriterionStatus.OK, "socket.io (polling) : session ouverte ($sid)")
            } else {
                CriterionResult(CriterionStatus.KO, "socket.io (polling) : réponse inattendue du serveur")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Demande de passage en WebSocket (RFC 6455) sur une socket liée à [network]. Un proxy ou un
     * pare-feu qui bloque WebSocket refuse la mise à niveau ou répond sans l'en-tête attendu.
     */
    private fun checkWebSocket(network: Network, server: URL): CriterionResult {
        val port = if (server.port > 0) server.port else server.defaultPort
        val key = Base64.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
        Socket().use { plain ->
            network.bindSocket(plain)
            plain.connect(InetSocketAddress(network.getByName(server.host), port), TIMEOUT_MS)
            plain.soTimeout = TIMEOUT_MS
            val socket = if (server.protocol == "https") {
                (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, server.host, port, true)
            } else {
                plain
            }
            socket.getOutputStream().write(
                ("GET $WEBSOCKET_PATH HTTP/1.1\r\nHost: ${server.host}:$port\r\n" +
                    "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray()
            )
            val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val statusLine = reader.readLine() ?: throw IOException("connexion fermée par le serveur")
            val headers = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val expectedAccept = Base64.encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).toByteArray()),
                Base64.NO_WRAP
            )
            return when {
                statusLine.split(' ').getOrNull(1) != "101" -> CriterionResult(
                    CriterionStatus.KO,
                    "socket.io (WebSocket) : mise à niveau refusée ($statusLine) — proxy ou pare-feu bloquant WebSocket ?"
                )
                headers["sec-websocket-accept"] != expectedAccept -> CriterionResult(
                    CriterionStatus.KO,
                    "socket.io (WebSocket) : réponse de mise à niveau invalide (Sec-WebSocket-Accept)"
                )
                else -> CriterionResult(CriterionStatus.OK, "socket.io (WebSocket) : connexion WebSocket établie")
            }
        }
    }

    /** Convertit les erreurs réseau courantes en résultats « KO » qui nomment la vérification. */
    private inline fun runCatchingNetwork(
        label: String,
        server: URL,
        block: () -> CriterionResult
    ): CriterionResult = try {
        block()
    } catch (e: UnknownHostException) {
        CriterionResult(CriterionStatus.KO, "$label : serveur introuvable (${server.host}) — DNS bloqué ou pas d'accès Internet ?")
    } catch (e: SocketTimeoutException) {
        CriterionResult(CriterionStatus.KO, "$label : délai dépassé — accès bloqué ou très lent")
    } catch (e: IOException) {
        CriterionResult(CriterionStatus.KO, "$label : échec (${e.message})")
    }
}
