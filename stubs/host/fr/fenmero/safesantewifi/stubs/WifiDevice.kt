// Device stand-in: the phone's Wi-Fi radio, location and permissions under Robolectric, set through
// its shadows so that the app reads them as it would on a phone.
package fr.fenmero.safesantewifi.stubs

import android.Manifest
import android.location.LocationManager
import android.net.DhcpInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

object WifiDevice {

    private val app get() = RuntimeEnvironment.getApplication()
    val wifiManager: WifiManager get() = app.getSystemService(WifiManager::class.java)!!
    val connectivity: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)!!

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.NEARBY_WIFI_DEVICES,
    )

    fun setLocationEnabled(enabled: Boolean) =
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(enabled)

    /** The Wi-Fi info of an access point of [ssid], as the system reports it when associated. */
    fun wifiInfo(ssid: String, frequency: Int = 2437): WifiInfo = ShadowWifiInfo.newInstance().also {
        shadowOf(it).setSSID(ssid)
        shadowOf(it).setFrequency(frequency)
        shadowOf(it).setRssi(-55)
        shadowOf(it).setLinkSpeed(144)
    }

    /** Makes Wi-Fi the active network, associated with [ssid]. */
    fun connect(ssid: String, frequency: Int = 2437) {
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED
            )
        )
        shadowOf(wifiManager).setConnectionInfo(wifiInfo(ssid, frequency))
        // A lease of 192.168.1.20 from the gateway 192.168.1.1, first octet in the lowest byte.
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x1401A8C0; gateway = 0x0101A8C0 })
    }

    /** Leaves the phone on its cellular network, associated with no Wi-Fi. */
    fun disconnect() {
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED
            )
        )
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance())
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo())
    }

    /** The access points in range: what the next scan finds. */
    fun setInRange(vararg accessPoints: ScanResult) = shadowOf(wifiManager).setScanResults(accessPoints.toList())

    /** An access point as a scan sees it; [elements] are the information elements it announces. */
    fun accessPoint(
        ssid: String,
        bssid: String,
        capabilities: String,
        frequency: Int,
        elements: List<ScanResult.InformationElement> = listOf(element(0, ssid.toByteArray())),
    ): ScanResult = ShadowScanResult.newInstance(ssid, bssid, capabilities, -60, frequency, false, elements)

    fun element(id: Int, bytes: ByteArray) = ScanResult.InformationElement(id, 0, bytes)
}
