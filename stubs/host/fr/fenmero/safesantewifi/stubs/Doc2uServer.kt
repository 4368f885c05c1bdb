// Stand-in for the Doc2U server, which can't be reached here: a socket.io server (netty-socketio)
// on 127.0.0.1, an ephemeral port, in plain HTTP. It answers the Engine.IO handshake in long
// polling and the WebSocket upgrade as the real server's socket.io endpoint would.
package fr.fenmero.safesantewifi.stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket

class Doc2uServer : Closeable {

    private val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        port = this@Doc2uServer.port
    })
    val url get() = "http://127.0.0.1:$port"

    init {
        server.start()
    }

    override fun close() = server.stop()
}
