/*
 * Drives MainActivity through ScreenDriver while the WifiDevice stubs set permissions, location,
 * the access points in range and the current connection. Each test prepares the device before
 * launch() and later changes it only through the scan action, the stub connection or the network
 * callbacks. Assertions read the list as "ssid | count | verdict" rows, the detail dialogs as
 * "icon label: detail" rows, plus warnings, toasts and the connected-network card.
 */
package fr.fenmero.safesantewifi

import android.Manifest
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import fr.fenmero.safesantewifi.ScreenDriver.Companion.launch
import fr.fenmero.safesantewifi.ScreenDriver.Companion.toast
import fr.fenmero.safesantewifi.stubs.WifiDevice
import fr.fenmero.safesantewifi.stubs.WifiDevice.accessPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val psk = "[WPA2-PSK-CCMP][ESS]"

    /**
     * With permissions granted and nothing in range, the list is shown and the toolbar carries the
     * scan action under its string title.
     */
    @Test
    fun startsWithItsScreenAndTheScanAction() {
        WifiDevice.grantPermissions()
        WifiDevice.setInRange()
        val screen = launch()
        assertEquals(View.VISIBLE, screen.view<View>(R.id.recyclerView).visibility)
        val scan = screen.view<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_scan)
        assertEquals(screen.string(R.string.scan), scan.title.toString())
    }

    @Test
    fun refusedLocationPermissionShowsTheWarning() {
        // No grantPermissions here: launching asks for fine location, and the test answers that
        // last request by denying every permission in it.
        val screen = launch()
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        screen.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        assertEquals(View.VISIBLE, screen.view<View>(R.id.tvPermissionWarning).visibility)
        assertEquals(screen.string(R.string.permission_denied_scan), screen.text(R.id.tvPermissionWarning))
    }

    @Test
    fun scanListsOneRowPerSsidSortedWithCountAndVerdict() {
        WifiDevice.grantPermissions()
        // Open "Alpha", element-less "mid" and dual-band WPA2 "zeta" cover the three verdicts;
        // "zeta" has two BSSIDs.
        WifiDevice.setInRange(
            accessPoint("zeta", "02:00:00:00:00:01", psk, 2412),
            accessPoint("zeta", "02:00:00:00:00:02", psk, 5180),
            accessPoint("Alpha", "02:00:00:00:00:03", "[ESS]", 2437),
            accessPoint("mid", "02:00:00:00:00:04", psk, 2462, elements = emptyList()),
        )
        val screen = launch()
        // Rows are sorted by SSID, with "borne" for one access point and "bornes" for more.
        assertEquals(
            listOf("Alpha | 1 borne | Incompatible", "mid | 1 borne | À vérifier", "zeta | 2 bornes | Compatible"),
            screen.rows()
        )
        // Each verdict badge is tinted through backgroundTintList: red for Incompatible, warning
        // colour for À vérifier, OK colour for Compatible.
        val colors = (0..2).map { screen.row(it).findViewById<TextView>(R.id.tvVerdict)!!.backgroundTintList!!.defaultColor }
        assertEquals(listOf(R.color.warningRed, R.color.colorWarn, R.color.colorOk).map { screen.activity.getColor(it) }, colors)

        // The toolbar's scan action scans again and the broadcast refreshes the list.
        WifiDevice.setInRange(accessPoint("Beta", "02:00:00:00:00:05", psk, 2412))
        // The stubs now hold only "Beta"; after idling, the old rows are gone and only the new
        // scan is listed.
        shadowOf(screen.activity).clickMenuItem(R.id.action_scan)
        ScreenDriver.idle()
        assertEquals(listOf("Beta | 1 borne | Compatible"), screen.rows())
    }

    @Test
    fun locationOffWarnsAndRefusedScanShowsCachedResults() {
        WifiDevice.grantPermissions()
        WifiDevice.setLocationEnabled(false)
        WifiDevice.setInRange(accessPoint("Cached", "02:00:00:00:00:01", psk, 2412))
        // startScan now fails, yet the screen must still hide its progress bar and list the result
        // the stub already holds.
        shadowOf(WifiDevice.wifiManager).setStartScanSucceeds(false)
        val screen = launch()
        assertEquals(screen.string(R.string.location_services_disabled), screen.text(R.id.tvPermissionWarning))
        assertEquals(screen.string(R.string.scan_throttled), toast())
        assertEquals(View.GONE, screen.view<View>(R.id.progressBar).visibility)
        assertEquals(listOf("Cached | 1 borne | Compatible"), screen.rows())
    }

    @Test
    fun tappingARowOpensItsDetailWithOneIconedRowPerCriterion() {
        WifiDevice.grantPermissions()
        WifiDevice.setInRange(accessPoint("Cabinet", "02:00:00:00:00:01", "[RSN-PSK+SAE-CCMP][ESS]", 2412))
        val screen = launch()
        // rows() lays out the RecyclerView; without that call row(0) has no child view to click.
        screen.rows()
        screen.row(0).performClick()
        val (title, rows) = screen.dialogRows()
        assertEquals("Cabinet", title)
        // Ten criterion rows for a scanned network; the WPA3 transition mode makes security fail
        // while 2412 MHz passes.
        assertEquals(10, rows.size)
        assertTrue(rows[0], rows[0].startsWith("✓ Fréquence: 2,4 GHz détecté"))
        assertTrue(rows[1], rows[1].startsWith("✗ Sécurité: WPA3"))
        assertTrue(rows[5], rows[5].startsWith("ℹ Band steering"))
        assertTrue(rows[6], rows[6].startsWith("? Isolation des clients"))
    }

    @Test
    fun connectedCardFollowsTheNetworkAndItsDetailJoinsTheScan() {
        WifiDevice.grantPermissions()
        // Connected to "Cabinet" before launch, with two access points in range so the network is
        // dual-band.
        WifiDevice.connect("Cabinet")
        WifiDevice.setInRange(
            accessPoint("Cabinet", "02:00:00:00:00:01", psk, 2412),
            accessPoint("Cabinet", "02:00:00:00:00:02", psk, 5180),
        )
        val screen = launch()
        assertEquals(screen.string(R.string.connected_to_format, "Cabinet"), screen.text(R.id.tvConnectedStatus))

        // Testing the connected network opens its detail: link speed first, then the scan criteria
        // of the same SSID next to proxy and DHCP, filled from the stubbed connection.
        screen.view<View>(R.id.btnTestConnected).performClick()
        val (title, rows) = screen.dialogRows()
        assertEquals("Cabinet", title)
        assertTrue(rows[0], rows[0].startsWith("ℹ Débit de liaison: Débit de liaison : 144 Mbit/s"))
        assertTrue(rows.any { it.startsWith("✓ Fréquence: Dual-band") })
        assertTrue(rows.any { it.startsWith("✓ Sécurité: WPA2-Personal") })
        assertTrue(rows.any { it.startsWith("ℹ Band steering: Ce SSID est diffusé") })
        assertTrue(rows.any { it.startsWith("✓ Proxy: Aucun proxy") })
        assertTrue(rows.any { it.startsWith("✓ DHCP: Bail DHCP obtenu par ce téléphone : IP 192.168.1.20, passerelle 192.168.1.1") })
        screen.view<View>(R.id.btnShowConnectedDetail).performClick()
        // The detail button reopens the same title and rows.
        assertEquals("Cabinet" to rows, screen.dialogRows())

        // The network callback reports another network, then its loss.
        val caps = ShadowNetworkCapabilities.newInstance()
        // Capabilities with Wi-Fi transport and a WifiInfo for "Salle", sent to every registered
        // callback; the card follows them although the stub is still connected to "Cabinet".
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).setTransportInfo(WifiDevice.wifiInfo("Salle"))
        val network = ShadowNetwork.newInstance(7)
        shadowOf(WifiDevice.connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
        assertEquals(screen.string(R.string.connected_to_format, "Salle"), screen.text(R.id.tvConnectedStatus))
        // The stub is disconnected before onLost so both agree when the card falls back to not
        // connected.
        WifiDevice.disconnect()
        shadowOf(WifiDevice.connectivity).networkCallbacks.forEach { it.onLost(network) }
        assertEquals(screen.string(R.string.not_connected_wifi), screen.text(R.id.tvConnectedStatus))
    }

    @Test
    fun withoutWifiTheCardAndTheToastSayNotConnected() {
        WifiDevice.grantPermissions()
        WifiDevice.setInRange()
        val screen = launch()
        // Without a connection the card says so, the test button gives a toast instead of a
        // dialog, and the detail button stays disabled.
        assertEquals(screen.string(R.string.not_connected_wifi), screen.text(R.id.tvConnectedStatus))
        screen.view<View>(R.id.btnTestConnected).performClick()
        assertEquals(screen.string(R.string.not_connected_wifi), toast())
        assertTrue(!screen.view<View>(R.id.btnShowConnectedDetail).isEnabled)
    }
}
