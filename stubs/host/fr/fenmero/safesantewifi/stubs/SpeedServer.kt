// Stand-in for the speed test server (speed.cloudflare.com), which can't be reached here: on
// 127.0.0.1, an ephemeral port, GET /__down?bytes=N sends N bytes and POST /__up reads the whole
// body, then answers 200.
package fr.fenmero.safesantewifi.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class SpeedServer : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/__down") { exchange ->
            val bytes = exchange.requestURI.query?.substringAfter("bytes=")?.toLongOrNull() ?: 0L
            exchange.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
            exchange.responseBody.use { out ->
                val buffer = ByteArray(65_536)
                var left = bytes
                while (left > 0) {
                    val count = minOf(left, buffer.size.toLong()).toInt()
                    out.write(buffer, 0, count)
                    left -= count
                }
            }
        }
        server.createContext("/__up") { exchange ->
            exchange.requestBody.use { it.copyTo(OutputStream.nullOutputStream()) }
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)
}
