// The start: runs the app in its host here, Robolectric, with the stand-in servers of this folder
// and a plain Wi-Fi device state, and prints what the main screen shows. Not a test (no
// assertions); run it with the README's start command.
package fr.fenmero.safesantewifi.stubs

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.fenmero.safesantewifi.Doc2uConnectivityTester
import fr.fenmero.safesantewifi.InternetSpeedTester
import fr.fenmero.safesantewifi.MainActivity
import fr.fenmero.safesantewifi.R
import fr.fenmero.safesantewifi.WifiReportSender
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Points the three server URLs at the local servers and sets permissions, the Wi-Fi connection and
 * the access points in range before building MainActivity. It then idles the main looper so that
 * queued main-thread work runs, and prints the connected status followed by the SSID, BSSID count
 * and verdict of each row the list currently holds as a child view.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        SpeedServer().use { speed ->
            ReportServer().use { reports ->
                Doc2uServer().use { doc2u ->
                    InternetSpeedTester.serverUrl = speed.url
                    WifiReportSender.reportUrl = reports.url
                    Doc2uConnectivityTester.serverUrl = doc2u.url
                    WifiDevice.grantPermissions()
                    WifiDevice.connect("Cabinet-Medical")
                    WifiDevice.setInRange(
                        WifiDevice.accessPoint("Cabinet-Medical", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", 2437),
                        WifiDevice.accessPoint("Cabinet-Medical", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", 5180),
                        WifiDevice.accessPoint("Invites", "02:00:00:00:00:03", "[ESS]", 2412),
                        WifiDevice.accessPoint("Salle-Attente", "02:00:00:00:00:04", "[RSN-SAE-CCMP][ESS]", 5500),
                    )
                    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                    shadowOf(Looper.getMainLooper()).idle()
                    println(activity.findViewById<TextView>(R.id.tvConnectedStatus)!!.text)
                    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
                    for (i in 0 until list.childCount) {
                        val row = list.getChildAt(i)
                        println(listOf(R.id.tvSsid, R.id.tvBssidCount, R.id.tvVerdict)
                            .joinToString("  ·  ") { row.findViewById<TextView>(it)!!.text })
                    }
                }
            }
        }
    }
}
