// Stand-in for the Wi-Fi report server: on 127.0.0.1, an ephemeral port, it parses each report
// POSTed to /reports, keeps it and answers 201; a body that is not a JSON report (an object with a
// "networks" array) gets 400.
package fr.fenmero.safesantewifi.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ReportServer : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/reports"
    val reports = CopyOnWriteArrayList<JSONObject>()

    init {
        server.createContext("/reports") { exchange ->
            val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val report = try {
                JSONObject(body).takeIf { it.optJSONArray("networks") != null }
            } catch (e: JSONException) {
                null
            }
            report?.let { reports.add(it) }
            exchange.sendResponseHeaders(if (report != null) 201 else 400, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
