package fr.fenmero.safesantewifi

import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Construit le rapport Wi-Fi (JSON) et l'envoie au serveur de rapports. */
object WifiReportSender {

    private const val TAG = "FenmeRoWifi"
    private const val DEFAULT_REPORT_URL = "https://safesante.fenmero.fr/api/wifi-reports"
    private const val TIMEOUT_MS = 10_000

    /** Adresse à laquelle les rapports sont envoyés (POST, JSON). */
    @Volatile
    var reportUrl = DEFAULT_REPORT_URL

    /**
     * Le rapport : sa date, l'appareil, l'analyse du réseau connecté s'il y en a une et celle de
     * chaque réseau scanné, avec chacun de leurs critères.
     */
    fun buildPayload(context: Context, connected: NetworkAnalysis?, scans: List<NetworkAnalysis>): JSONObject {
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        date.timeZone = TimeZone.getTimeZone("UTC")
        return JSONObject()
            .put("generatedAt", date.format(Date()))
            .put("device", JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT))
            .put("connected", connected?.let { analysisJson(context, it) })
            .put("networks", JSONArray(scans.map { analysisJson(context, it) }))
    }

    private fun analysisJson(context: Context, analysis: NetworkAnalysis): JSONObject = JSONObject()
        .put("ssid", analysis.ssid)
        .put("bssidCount", analysis.bssidCount)
        .put("verdict", analysis.getGlobalVerdict().name)
        .put("criteria", JSONArray(analysis.criteria().map { (labelRes, result) ->
            JSONObject()
                .put("label", context.getString(labelRes))
                .put("status", result.status.name)
                .put("detail", result.detail)
        }))

    /** Envoie le rapport ; `true` si le serveur répond 2xx, `false` sinon ou en cas d'erreur réseau. */
    fun send(payload: JSONObject): Boolean = try {
        val connection = URL(reportUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        Log.w(TAG, "send: échec de l'envoi du rapport", e)
        false
    }
}
