package fr.fenmero.safesantewifi

import android.net.Network
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import kotlin.math.abs

/**
 * Mesure de la qualité de la connexion Internet, en contactant le serveur public de Cloudflare
 * (speed.cloudflare.com). Les connexions sont liées au réseau testé via [Network.openConnection].
 */
object InternetSpeedTester {

    private const val HOST = "speed.cloudflare.com"

    /** Adresse du serveur de test ; le serveur public de Cloudflare par défaut. */
    @Volatile
    var serverUrl = "https://$HOST"
    private val downloadUrl get() = "$serverUrl/__down?bytes=90000000"
    private val uploadUrl get() = "$serverUrl/__up"
    private val latencyUrl get() = "$serverUrl/__down?bytes=0"
    private const val LATENCY_SAMPLES = 10
    private const val TIMEOUT_MS = 10_000
    private const val BUFFER_SIZE = 65_536
    private const val MAX_TRANSFER_DURATION_MS = 8_000L
    private const val MAX_UPLOAD_BYTES = 50_000_000L

    enum class Step { LATENCY, DOWNLOAD, UPLOAD }

    /**
     * Exécute les trois mesures (latence, débit descendant, débit montant) — elles se déroulent
     * sur le réseau spécifié ; si l’une échoue, les suivantes continuent quand même.
     *
     * [onStep] rapporte l’étape en cours.
     */
    fun run(network: Network, onStep: (Step) -> Unit): SpeedTestResult {
        onStep(Step.LATENCY)
        val latency = measureLatency(network)
        onStep(Step.DOWNLOAD)
        val download = measureDownload(network)
        onStep(Step.UPLOAD)
        val upload = measureUpload(network)
        return SpeedTestResult(latency, download, upload)
    }

    /**
     * Latence HTTP simple : temps médian (ms) d'une requête sans corps (réponse vide) contre le
     * serveur de test Cloudflare. La première requête mesure à part l'ouverture de la
     * connexion (DNS, TLS) ; la médiane porte sur les requêtes suivantes.
     */
    private fun measureLatency(network: Network): CriterionResult = runCatchingNetwork {
        val url = URL(latencyUrl)

        // Première requête : coût de l'ouverture de la connexion (DNS + TLS).
        val connectionSetupMs = timedEmptyRequest(network, url)

        // The median index is size / 2, which is 5 for 10 samples: the upper of the two middle
        // values. The jitter below uses the samples in the order they were measured.
        val measured = (1..LATENCY_SAMPLES).map { timedEmptyRequest(network, url) }
        val samples = measured.sorted()
        val medianMs = samples[samples.size / 2]
        // Écart moyen entre échantillons successifs : stabilité de la ligne.
        val jitterMs = measured.zipWithNext { a, b -> abs(b - a) }.average()
        CriterionResult(
            status = CriterionStatus.INFO,
            detail = String.format(
                Locale.FRANCE,
                "Latence : %.0f ms (min %.0f, max %.0f) · gigue : %.1f ms\n" +
                    "Ouverture de la connexion (DNS + TLS) : %.0f ms\nServeur : %s",
                medianMs, samples.first(), samples.last(), jitterMs, connectionSetupMs, url.host
            )
        )
    }

    private fun timedEmptyRequest(network: Network, url: URL): Double {
        val connection = openConnection(network, url)
        val startNanos = System.nanoTime()
        // Reading responseCode sends the request and waits for the headers. The timer starts
        // before it, so on a fresh connection the time includes connecting.
        val code = connection.responseCode
        connection.inputStream.use { it.readBytes() }  // réponse vide ; vider le flux permet de réutiliser la connexion
        val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000.0
        // The status is checked only after draining the stream, and any code other than 200 makes
        // the whole latency measurement fail.
        if (code != 200) throw IOException("le serveur a répondu HTTP $code")
        return elapsedMs
    }

    /**
     * Débit descendant : lit le flux de téléchargement jusqu'à la fin ou jusqu'à
     * [MAX_TRANSFER_DURATION_MS], en mesurant le débit réel.
     */
    private fun measureDownload(network: Network): CriterionResult = runCatchingNetwork {
        val connection = openConnection(network, URL(downloadUrl))
        try {
            val code = connection.responseCode
            if (code != 200) throw IOException("le serveur a répondu HTTP $code")
            val buffer = ByteArray(BUFFER_SIZE)
            var totalBytes = 0L
            val startNanos = System.nanoTime()
            // 8_000 ms × 1_000_000 = 8e9 ns. The deadline is checked only between reads, so one
            // blocked read can run up to the 10 s readTimeout past it.
            val deadlineNanos = startNanos + MAX_TRANSFER_DURATION_MS * 1_000_000L
            connection.inputStream.use { stream ->
                while (System.nanoTime() < deadlineNanos) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    totalBytes += read
                }
            }
            val elapsedSeconds = (System.nanoTime() - startNanos) / 1_000_000_000.0
            throughputResult("Débit descendant", totalBytes, elapsedSeconds)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Débit montant : envoie des flux de données jusqu'à [MAX_UPLOAD_BYTES] ou
     * [MAX_TRANSFER_DURATION_MS], en mesurant le débit réel.
     */
    private fun measureUpload(network: Network): CriterionResult = runCatchingNetwork {
        val connection = openConnection(network, URL(uploadUrl))
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Chunked streaming lets the body go out without a known length and without first
            // being held whole in memory.
            connection.setChunkedStreamingMode(BUFFER_SIZE)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            val buffer = ByteArray(BUFFER_SIZE)
            var totalBytes = 0L
            val startNanos = System.nanoTime()
            val deadlineNanos = startNanos + MAX_TRANSFER_DURATION_MS * 1_000_000L
            connection.outputStream.use { stream ->
                while (System.nanoTime() < deadlineNanos && totalBytes < MAX_UPLOAD_BYTES) {
                    // totalBytes grows by a full buffer per write. 762 writes give 49,938,432
                    // bytes, still under the cap, so the 763rd write ends at 50,003,968 bytes.
                    stream.write(buffer)
                    totalBytes += buffer.size
                }
            }
            // Lire le code de réponse pour valider la réussite de l'envoi.
            val code = connection.responseCode
            // Elapsed time is taken after the response code, so it also covers the server's reply
            // to the upload.
            val elapsedSeconds = (System.nanoTime() - startNanos) / 1_000_000_000.0
            if (code != 200) throw IOException("le serveur a répondu HTTP $code")
            throughputResult("Débit montant", totalBytes, elapsedSeconds)
        } finally {
            connection.disconnect()
        }
    }

    internal fun openConnection(network: Network, url: URL): HttpURLConnection {
        val connection = network.openConnection(url) as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.useCaches = false
        return connection
    }

    private fun throughputResult(label: String, totalBytes: Long, elapsedSeconds: Double): CriterionResult {
        // If either value is zero there is nothing to report, and the division below is never
        // reached.
        if (totalBytes == 0L || elapsedSeconds <= 0.0) {
            return CriterionResult(
                status = CriterionStatus.KO,
                detail = "Échec du test : aucune donnée transférée"
            )
        }
        // Decimal units: 90,000,000 bytes in 8 s gives 90,000,000 × 8 / 8 / 1,000,000 = 90 Mbit/s.
        val mbps = totalBytes * 8.0 / elapsedSeconds / 1_000_000.0
        return CriterionResult(
            status = CriterionStatus.INFO,
            detail = String.format(
                Locale.FRANCE, "%s : %.1f Mbit/s (%.1f Mo en %.1f s)",
                label, mbps, totalBytes / 1_000_000.0, elapsedSeconds
            )
        )
    }

    /** Convertit les erreurs réseau courantes en résultats « KO » plutôt qu'en exceptions. */
    private inline fun runCatchingNetwork(block: () -> CriterionResult): CriterionResult = try {
        // The two specific catches come first because both are subclasses of IOException.
        // Exceptions that are not IOException propagate out of run.
        block()
    } catch (e: UnknownHostException) {
        CriterionResult(CriterionStatus.KO, "Échec du test : serveur introuvable (${URL(serverUrl).host}) — pas d'accès Internet ?")
    } catch (e: SocketTimeoutException) {
        CriterionResult(CriterionStatus.KO, "Échec du test : délai dépassé — accès Internet bloqué ou très lent")
    } catch (e: IOException) {
        CriterionResult(CriterionStatus.KO, "Échec du test (${e.message})")
    }
}
