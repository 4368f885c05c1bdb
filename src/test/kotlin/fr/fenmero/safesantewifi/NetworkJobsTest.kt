/*
 * Runs the main screen's network jobs (ports, speed, Doc2U check, report sending) against servers
 * on the loopback interface. Before launching, each test points the matching singleton
 * (InternetSpeedTester, Doc2uConnectivityTester or WifiReportSender) at a local stub server, or at
 * downServer where nothing listens. ScreenDriver.click then waits until the worker re-enables the
 * button, and results are read from the result views and from the connected detail, where each job
 * also adds criteria.
 */
package fr.fenmero.safesantewifi

import android.widget.EditText
import fr.fenmero.safesantewifi.ScreenDriver.Companion.launch
import fr.fenmero.safesantewifi.ScreenDriver.Companion.toast
import fr.fenmero.safesantewifi.stubs.Doc2uServer
import fr.fenmero.safesantewifi.stubs.ReportServer
import fr.fenmero.safesantewifi.stubs.SpeedServer
import fr.fenmero.safesantewifi.stubs.WifiDevice
import fr.fenmero.safesantewifi.stubs.WifiDevice.accessPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {

    /** An address on this machine where nothing listens. */
    private val downServer = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /**
     * Every test starts with permissions granted and one WPA2-PSK 2,4 GHz access point "Cabinet"
     * in range.
     */
    @Before
    fun device() {
        WifiDevice.grantPermissions()
        WifiDevice.setInRange(accessPoint("Cabinet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", 2412))
    }

    private fun connectedScreen(): ScreenDriver {
        WifiDevice.connect("Cabinet")
        return launch()
    }

    /**
     * Opens the connected network's detail and keeps only its rows.
     */
    private fun ScreenDriver.connectedDetail(): List<String> {
        view<android.view.View>(R.id.btnShowConnectedDetail).performClick()
        return dialogRows().second
    }

    @Test
    fun portsTestReachesBothPortsThroughTheWifiNetwork() {
        val loopback = InetAddress.getByName("127.0.0.1")
        ServerSocket(80, 5, loopback).use { _ ->
            ServerSocket(443, 5, loopback).use { _ ->
                val screen = connectedScreen()
                screen.view<EditText>(R.id.etHost).setText(" 127.0.0.1 ")
                screen.click(R.id.btnTestPorts)
                // The same two lines also become the "Ports 80 / 443" criterion of the connected
                // detail.
                assertEquals("Port 80 : joignable\nPort 443 : joignable", screen.text(R.id.tvPortsResult))
                assertTrue(screen.connectedDetail().contains("✓ Ports 80 / 443: Port 80 : joignable\nPort 443 : joignable"))
            }
        }
    }

    @Test
    fun portsTestReportsARefusingHostAndChecksItsInputs() {
        val screen = connectedScreen()
        screen.view<EditText>(R.id.etHost).setText("127.0.0.2")
        screen.click(R.id.btnTestPorts)
        val lines = screen.text(R.id.tvPortsResult).lines()
        assertTrue(lines[0], lines[0].startsWith("Port 80 : échec"))
        assertTrue(lines[1], lines[1].startsWith("Port 443 : échec"))

        // A blank host and then a lost connection each give only a toast.
        screen.view<EditText>(R.id.etHost).setText("   ")
        screen.click(R.id.btnTestPorts)
        assertEquals(screen.string(R.string.enter_host_first), toast())

        WifiDevice.disconnect()
        screen.view<EditText>(R.id.etHost).setText("127.0.0.1")
        screen.click(R.id.btnTestPorts)
        assertEquals(screen.string(R.string.not_connected_for_ports), toast())
    }

    @Test
    fun speedTestMeasuresLatencyDownloadAndUpload() {
        SpeedServer().use { server ->
            InternetSpeedTester.serverUrl = server.url
            val screen = connectedScreen()
            screen.click(R.id.btnTestSpeed)
            val lines = screen.text(R.id.tvSpeedResult).lines()
            assertTrue(lines[0], lines[0].startsWith("Latence : "))
            assertTrue(lines[1], lines[1].startsWith("Ouverture de la connexion"))
            assertEquals("Serveur : 127.0.0.1", lines[2])
            // The download line must report 90,0 Mo transferred, with decimal commas in the rate
            // and the size.
            assertTrue(lines[3], lines[3].matches(Regex("Débit descendant : [\\d,]+ Mbit/s \\(90,0 Mo en .*")))
            assertTrue(lines[4], lines[4].startsWith("Débit montant : "))
            val detail = screen.connectedDetail()
            assertTrue(detail.any { it.startsWith("ℹ Latence Internet: Latence : ") })
            assertTrue(detail.any { it.startsWith("ℹ Débit montant: Débit montant : ") })
        }
    }

    @Test
    fun speedTestFailsWithoutWifiOrServer() {
        // Every request is refused, so all three result lines report failure.
        InternetSpeedTester.serverUrl = downServer
        val screen = connectedScreen()
        screen.click(R.id.btnTestSpeed)
        val lines = screen.text(R.id.tvSpeedResult).lines()
        assertEquals(3, lines.size)
        assertTrue(lines.toString(), lines.all { it.startsWith("Échec du test") })

        WifiDevice.disconnect()
        screen.click(R.id.btnTestSpeed)
        assertEquals(screen.string(R.string.not_connected_for_speed), toast())
    }

    @Test
    fun jitterIsTheMeanGapBetweenSamplesInTheirMeasuredOrder() {
        // Every other latency request waits 60 ms: successive samples differ by about 60 ms, while
        // sorted samples would differ by about 60 / 9 ms.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Counts only latency requests (query bytes=0), so the delay alternates between successive
        // samples.
        val requests = AtomicInteger()
        server.createContext("/") { exchange ->
            if (exchange.requestURI.query == "bytes=0" && requests.incrementAndGet() % 2 == 0) Thread.sleep(60)
            // Latency requests get 200 with no body (-1); every other request gets 404, so only
            // the latency part succeeds.
            exchange.sendResponseHeaders(if (exchange.requestURI.query == "bytes=0") 200 else 404, -1)
            exchange.close()
        }
        server.start()
        try {
            InternetSpeedTester.serverUrl = "http://127.0.0.1:${server.address.port}"
            val screen = connectedScreen()
            screen.click(R.id.btnTestSpeed)
            val jitter = Regex("gigue : ([\\d,]+) ms").find(screen.text(R.id.tvSpeedResult))!!.groupValues[1]
            // The jitter is printed with a decimal comma; 40 ms sits between the about 60 of
            // measured order and the about 7 of sorted order.
            assertTrue(jitter, jitter.replace(',', '.').toDouble() > 40)
        } finally {
            // Stopped without delay in finally so the port is released even when an assertion
            // fails.
            server.stop(0)
        }
    }

    @Test
    fun doc2uTestPassesDnsHttpsPollingAndWebSocket() {
        Doc2uServer().use { server ->
            Doc2uConnectivityTester.serverUrl = server.url
            val screen = connectedScreen()
            screen.click(R.id.btnTestDoc2u)
            val lines = screen.text(R.id.tvDoc2uResult).lines()
            assertEquals("DNS : 127.0.0.1 résolu (127.0.0.1)", lines[0])
            assertTrue(lines[1], lines[1].startsWith("HTTPS : le serveur répond"))
            assertTrue(lines[2], lines[2].startsWith("socket.io (polling) : session ouverte ("))
            assertEquals("socket.io (WebSocket) : connexion WebSocket établie", lines[3])
            assertEquals(4, screen.connectedDetail().count { it.startsWith("✓ Doc2U") })
        }
    }

    @Test
    fun doc2uTestFailsWithoutWifiOrServer() {
        Doc2uConnectivityTester.serverUrl = downServer
        val screen = connectedScreen()
        screen.click(R.id.btnTestDoc2u)
        val lines = screen.text(R.id.tvDoc2uResult).lines()
        // A literal IP still resolves, so only DNS passes; the refused connections come back
        // through runCatchingNetwork as "échec" lines.
        assertTrue(lines[0], lines[0].startsWith("DNS : 127.0.0.1 résolu"))
        assertTrue(lines[1], lines[1].startsWith("HTTPS : échec"))
        assertTrue(lines[2], lines[2].startsWith("socket.io (polling) : échec"))
        assertTrue(lines[3], lines[3].startsWith("socket.io (WebSocket) : échec"))

        WifiDevice.disconnect()
        screen.click(R.id.btnTestDoc2u)
        assertEquals(screen.string(R.string.not_connected_for_doc2u), toast())
    }

    @Test
    fun reportIsSentWithTheScannedNetworks() {
        ReportServer().use { server ->
            WifiReportSender.reportUrl = server.url
            val screen = connectedScreen()
            screen.click(R.id.btnSendReport)
            assertEquals(screen.string(R.string.send_report_success), toast())
            // The stub keeps each posted report; exactly one is expected, with the scanned
            // network, its verdict, translated criterion labels, the connected network and the
            // device model.
            val report = server.reports.single()
            val network = report.getJSONArray("networks").getJSONObject(0)
            assertEquals("Cabinet", network.getString("ssid"))
            assertEquals("COMPATIBLE", network.getString("verdict"))
            assertEquals("Fréquence", network.getJSONArray("criteria").getJSONObject(0).getString("label"))
            assertEquals("Cabinet", report.getJSONObject("connected").getString("ssid"))
            assertTrue(report.getJSONObject("device").has("model"))
        }
    }

    @Test
    fun reportNeedsSomethingToSendAndAServer() {
        // Nothing in range and no connection leaves nothing to report.
        WifiDevice.setInRange()
        WifiReportSender.reportUrl = "$downServer/reports"
        val screen = launch()
        screen.click(R.id.btnSendReport)
        assertEquals(screen.string(R.string.send_report_nothing), toast())

        WifiDevice.connect("Cabinet")
        // Testing the connected network gives the report some content, so the failure now comes
        // from downServer refusing the POST.
        screen.view<android.view.View>(R.id.btnTestConnected).performClick()
        screen.click(R.id.btnSendReport)
        assertEquals(screen.string(R.string.send_report_error), toast())
    }
}
