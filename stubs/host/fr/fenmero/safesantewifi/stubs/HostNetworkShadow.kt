// Host stand-in: Robolectric's android.net.Network, with the JDK doing what the framework's code
// does through Android-only libcore methods that the host JVM lacks (InetAddress.getAllByNameOnNet).
// Registered for every run in robolectric.properties.
package fr.fenmero.safesantewifi.stubs

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection

@Implements(Network::class)
class HostNetworkShadow : ShadowNetwork() {

    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection(Proxy.NO_PROXY)

    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
