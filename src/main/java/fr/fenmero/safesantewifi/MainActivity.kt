/*
 * Drives a single screen that scans nearby Wi-Fi networks, lists one analysis per SSID and builds
 * an analysis of the currently connected network for a top card. Scan results arrive through a
 * broadcast receiver, go through WifiComplianceAnalyzer.groupAndAnalyze and are cached in
 * lastScanAnalyses. testConnectedNetwork reuses that cache to fill in the connected SSID's
 * criteria. The port, speed and Doc2u tests and report sending run one at a time on a single
 * background thread; their results are posted back to the main thread and copied into
 * connectedAnalysis. Scanning waits for location permission (plus nearby Wi-Fi on API 33+), and on
 * API 31+ a network callback keeps the connected card current.
 */
package fr.fenmero.safesantewifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager

import fr.fenmero.safesantewifi.databinding.ActivityMainBinding

import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate; the scan receiver, permission callback and every button handler
     * read it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Receives each new list from loadScanResultsAndDisplay through submitList; tapping a row
     * opens NetworkDetailDialog with that row's analysis.
     */
    private lateinit var adapter: NetworkListAdapter
    /**
     * Taken from the application context rather than the activity; used only for startScan and
     * scanResults.
     */
    private lateinit var wifiManager: WifiManager

    /** Last scan results: reused when testing the connected network and when sending the report */
    private var lastScanAnalyses: List<NetworkAnalysis> = emptyList()

    /** Last connected network analysis, displayed in the top card */
    private var connectedAnalysis: NetworkAnalysis? = null

    /**
     * One thread, so port, speed, Doc2u and report tasks queued together run in order, never in
     * parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Background results are posted through this handler so that views and fields are only touched
     * on the main thread; the network callback also delivers on it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set once registration succeeds in onCreate, and checked by onDestroy before unregistering.
     */
    private var receiverRegistered = false
    /** Callback registered on API 31+ to track Wi-Fi network changes and update the connected SSID */
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Runs on each SCAN_RESULTS_AVAILABLE_ACTION broadcast: it hides the progress bar that
     * startScan showed and reloads the results.
     */
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            binding.progressBar.visibility = View.GONE
            loadScanResultsAndDisplay()
        }
    }

    /**
     * Registered as a field initializer because the Activity Result API needs the launcher created
     * before the activity starts. Scanning proceeds only if every requested permission is granted;
     * a single denial shows the warning and leaves the list unchanged.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.all { it }) {
            onPermissionReady()
        } else {
            binding.tvPermissionWarning.visibility = View.VISIBLE
            binding.tvPermissionWarning.text = getString(R.string.permission_denied_scan)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Must be set before ensurePermissionsAndScan below, which can reach startScan and
        // scanResults straight away.
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        adapter = NetworkListAdapter { analysis ->
            NetworkDetailDialog.show(this, analysis)
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        binding.btnTestConnected.setOnClickListener {
            // Refreshes connectedAnalysis for the current SSID first. If it is still null (no
            // Wi-Fi), the status text just written, such as the not-connected message, is shown as
            // a toast instead of the dialog.
            testConnectedNetwork()
            // Show the full detail popup for the connected network as well
            connectedAnalysis?.let { analysis ->
                NetworkDetailDialog.show(this, analysis)
            } ?: Toast.makeText(
                this,
                binding.tvConnectedStatus.text,
                Toast.LENGTH_LONG
            ).show()
        }

        binding.btnTestPorts.setOnClickListener { testPortsClicked() }
        binding.btnTestSpeed.setOnClickListener { testSpeedClicked() }
        binding.btnTestDoc2u.setOnClickListener { testDoc2uClicked() }

        binding.btnSendReport.setOnClickListener { sendWifiReport() }

        binding.btnShowConnectedDetail.setOnClickListener {
            // Unlike the test button, this shows the stored analysis without refreshing it; the
            // button is disabled whenever connectedAnalysis is null.
            connectedAnalysis?.let { analysis ->
                NetworkDetailDialog.show(this, analysis)
            }
        }

        // Register scan result receiver
        ContextCompat.registerReceiver(
            this,
            scanReceiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true

        // This may open the system permission dialog; in that case scanning resumes from the
        // launcher callback rather than from here.
        ensurePermissionsAndScan()
        // Also try to resolve the Wi-Fi SSID on startup; if it can't be resolved yet this just
        // displays "not connected", and the network callback refreshes it later on API 31+.
        testConnectedNetwork()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Manual rescan from the toolbar; startScan asks for permission again if it has been
        // revoked.
        R.id.action_scan -> { startScan(); true }
        else -> super.onOptionsItemSelected(item)
    }

    // ── Permissions ───────────────────────────────────────────────────────────

    private fun scanPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, scanning also needs NEARBY_WIFI_DEVICES, and hasScanPermission requires
            // both permissions.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private fun hasScanPermission(): Boolean =
        scanPermissions().all {
            // True only when every permission returned by scanPermissions is granted.
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    private fun ensurePermissionsAndScan() {
        // Both branches end in onPermissionReady once the permissions are, or become, granted.
        if (hasScanPermission()) onPermissionReady()
        else permissionLauncher.launch(scanPermissions())
    }

    private fun onPermissionReady() {
        binding.tvPermissionWarning.visibility = View.GONE

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location services being off is reported separately from permission, so the warning is
        // shown again with a different message.
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            binding.tvPermissionWarning.visibility = View.VISIBLE
            binding.tvPermissionWarning.text = getString(R.string.location_services_disabled)
        }

        // Runs on every grant; the guard inside registerWifiCallback keeps this to a single
        // registration.
        registerWifiCallback()

        // Shows the cached results at once, then requests a fresh scan whose results arrive
        // through scanReceiver.
        loadScanResultsAndDisplay()
        startScan()
    }

    /**
     * API 31+ only: registers a networkCallback to get notified of Wi-Fi network changes.
     * `transportInfo` gives direct access to the Wi-Fi info object; connect/disconnect
     * are relayed via `onCapabilitiesChanged`/`onLost`.
     */
    private fun registerWifiCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (wifiCallback != null) return  // already registered
        // FLAG_INCLUDE_LOCATION_INFO lets the WifiInfo from transportInfo carry the SSID; without
        // it, location-sensitive fields are redacted.
        val callback = object : ConnectivityManager.NetworkCallback(
            ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
        ) {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Updates whose transportInfo is not a WifiInfo are ignored. Otherwise the
                // WifiInfo is stored in ConnectedNetworkChecker.callbackWifiInfo before
                // testConnectedNetwork runs, so that call sees the newest value.
                val wifiInfo = caps.transportInfo as? WifiInfo ?: return
                ConnectedNetworkChecker.callbackWifiInfo = wifiInfo
                testConnectedNetwork()
            }
            override fun onLost(network: Network) {
                // Cleared on loss so that testConnectedNetwork no longer has the old network's
                // info.
                ConnectedNetworkChecker.callbackWifiInfo = null
                testConnectedNetwork()
            }
        }
        // Only Wi-Fi transport networks are tracked. Callbacks run on mainHandler, so the view
        // updates inside testConnectedNetwork happen on the main thread.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerNetworkCallback(request, callback, mainHandler)
        // Kept so that onDestroy can unregister it and the guard above can detect a repeat call.
        wifiCallback = callback
    }

    // ── Wi-Fi scanning ────────────────────────────────────────────────────────

    private fun startScan() {
        // Permission is checked again because it can be revoked while the activity is alive; if it
        // is missing, the request flow restarts instead of scanning.
        if (!hasScanPermission()) { ensurePermissionsAndScan(); return }
        binding.progressBar.visibility = View.VISIBLE
        @Suppress("DEPRECATION")
        val started = try { wifiManager.startScan() } catch (_: SecurityException) { false }
        // On refusal no broadcast will follow, so the progress bar is hidden here and the last
        // cached results are shown.
        if (!started) {
            binding.progressBar.visibility = View.GONE
            Toast.makeText(this, R.string.scan_throttled, Toast.LENGTH_SHORT).show()
            loadScanResultsAndDisplay()
        }
    }

    private fun loadScanResultsAndDisplay() {
        // Results are cached in lastScanAnalyses before the list is updated, so a later
        // testConnectedNetwork or report uses exactly what is displayed. Reading scanResults
        // without permission throws SecurityException, which shows the denial warning and keeps
        // the previous list.
        try {
            val scanResults = wifiManager.scanResults
            val analyses = WifiComplianceAnalyzer.groupAndAnalyze(scanResults)
            lastScanAnalyses = analyses
            adapter.submitList(analyses)
        } catch (_: SecurityException) {
            binding.tvPermissionWarning.visibility = View.VISIBLE
            binding.tvPermissionWarning.text = getString(R.string.permission_denied_scan)
        }
    }

    // ── Connected network test (top card button) ──────────────────────────────

    private fun testConnectedNetwork() {
        val ssid = ConnectedNetworkChecker.getConnectedSsid(this)
        val network = ConnectedNetworkChecker.getActiveWifiNetwork(this)
        Log.d(TAG, "testConnectedNetwork: ssid=$ssid network=$network hasScanPermission=${hasScanPermission()}")
        // Both an SSID and an active Wi-Fi Network are required. If either is missing, the card
        // shows not connected and the stored analysis is dropped, and any earlier port, speed and
        // Doc2u results go with it.
        if (ssid == null || network == null) {
            binding.tvConnectedStatus.text = getString(R.string.not_connected_wifi)
            binding.btnShowConnectedDetail.isEnabled = false
            connectedAnalysis = null
            return
        }

        binding.tvConnectedStatus.text = getString(R.string.connected_to_format, ssid)

        // Earlier on-demand results carry over only when the SSID is unchanged. For example, after
        // ports were tested on network A, another callback for A keeps them; switching to B resets
        // ports to not tested and speed and Doc2u to null.
        val previouslyTested = connectedAnalysis?.takeIf { it.ssid == ssid }
        val previousPorts = previouslyTested?.ports
        val previousSpeed = previouslyTested?.internetSpeed
        val previousDoc2u = previouslyTested?.doc2uConnectivity

        // For a SSID seen in the last scan, reuse the analysis from that scan (AP count, frequency,
        // 802.11-compliance details). Otherwise fall back to what ConnectedNetworkChecker provides
        // for frequency and security.
        val matchedScan = lastScanAnalyses.firstOrNull { it.ssid == ssid }
        // A scan match supplies the access-point count; without one, a single BSSID is assumed.
        val bssidCount = matchedScan?.bssidCount ?: 1
        val frequency = matchedScan?.frequency
            ?: ConnectedNetworkChecker.getConnectedFrequency(this)
        // The scanned security value, which is null without a match, is passed to
        // ConnectedNetworkChecker as a hint.
        val security = ConnectedNetworkChecker.getConnectedSecurity(this, matchedScan?.security)
        // When the SSID is absent from the last scan, the criteria only a scan can reveal are
        // marked UNKNOWN with these reasons.
        val pendingStatus = UnknownReasons.DOT11_SANS_SCAN
        val dot11r = matchedScan?.dot11r ?: CriterionResult(CriterionStatus.UNKNOWN, pendingStatus)
        val dot11k = matchedScan?.dot11k ?: CriterionResult(CriterionStatus.UNKNOWN, pendingStatus)
        val dot11v = matchedScan?.dot11v ?: CriterionResult(CriterionStatus.UNKNOWN, pendingStatus)
        val bandSteering = matchedScan?.bandSteering ?: CriterionResult(
            CriterionStatus.UNKNOWN,
            UnknownReasons.BAND_STEERING_SANS_SCAN
        )
        val clientIsolation = matchedScan?.clientIsolation ?: NetworkAnalysis.unknownClientIsolation()
        // DHCP, proxy and link speed always come from the live connection, never from the scan.
        val dhcp = ConnectedNetworkChecker.getDhcpStatus(this)
        val ports = previousPorts
            ?: CriterionResult(CriterionStatus.UNKNOWN, UnknownReasons.PORTS_NON_TESTES)
        val proxy = ConnectedNetworkChecker.getProxyStatus(this)
        val linkSpeed = ConnectedNetworkChecker.getLinkSpeed(this)

        // Arguments are positional and follow the NetworkAnalysis constructor; previousSpeed and
        // previousDoc2u may be null.
        connectedAnalysis = NetworkAnalysis(
            ssid, bssidCount, frequency, security,
            dot11r, dot11k, dot11v, bandSteering, clientIsolation, dhcp, ports, proxy, linkSpeed,
            previousSpeed, previousDoc2u
        )
        Log.d(TAG, "testConnectedNetwork: analysis=$connectedAnalysis")
        binding.btnShowConnectedDetail.isEnabled = true
    }

    // ── Port connectivity test (server card button) ───────────────────────────

    private fun testPortsClicked() {
        // Blank or whitespace-only input counts as empty and stops before any test is queued.
        val host = binding.etHost.text?.toString()?.trim().orEmpty()
        if (host.isEmpty()) {
            Toast.makeText(this, R.string.enter_host_first, Toast.LENGTH_SHORT).show()
            return
        }
        // The Network is captured here on the main thread and handed to the background task.
        val network = ConnectedNetworkChecker.getActiveWifiNetwork(this)
        if (network == null) {
            Toast.makeText(this, R.string.not_connected_for_ports, Toast.LENGTH_SHORT).show()
            return
        }

        // Stays disabled until the result is posted back, so repeated taps cannot queue a second
        // port test.
        binding.btnTestPorts.isEnabled = false
        binding.tvPortsResult.text = getString(R.string.testing_ports)

        executor.execute {
            val result = ConnectedNetworkChecker.testPorts(network, host)
            mainHandler.post {
                binding.btnTestPorts.isEnabled = true
                binding.tvPortsResult.text = result.detail
                // copy on a null connectedAnalysis stays null, so the result then appears only in
                // the text view; the detail button's state is recomputed either way.
                connectedAnalysis = connectedAnalysis?.copy(ports = result)
                binding.btnShowConnectedDetail.isEnabled = connectedAnalysis != null
            }
        }
    }

    // ── Internet speed test (latency, download, upload) ───────────────────────

    private fun testSpeedClicked() {
        val network = ConnectedNetworkChecker.getActiveWifiNetwork(this)
        if (network == null) {
            Toast.makeText(this, R.string.not_connected_for_speed, Toast.LENGTH_SHORT).show()
            return
        }

        binding.btnTestSpeed.isEnabled = false
        // tvSpeedResult shows per-step status while the test runs, then the results
        executor.execute {
            // The step callback runs on the worker thread, so each status message is posted to the
            // main thread. They are posted before the final result, and the handler keeps that
            // order.
            val result = InternetSpeedTester.run(network) { step ->
                val msgRes = when (step) {
                    InternetSpeedTester.Step.LATENCY -> R.string.testing_latency
                    InternetSpeedTester.Step.DOWNLOAD -> R.string.testing_download
                    InternetSpeedTester.Step.UPLOAD -> R.string.testing_upload
                }
                mainHandler.post { binding.tvSpeedResult.text = getString(msgRes) }
            }
            mainHandler.post {
                binding.btnTestSpeed.isEnabled = true
                // Final text has one line per measurement, in the order latency, download, upload.
                binding.tvSpeedResult.text = listOf(result.latency, result.download, result.upload)
                    .joinToString("\n") { it.detail }
                connectedAnalysis = connectedAnalysis?.copy(internetSpeed = result)
                binding.btnShowConnectedDetail.isEnabled = connectedAnalysis != null
            }
        }
    }

    // ── Doc2u internet access (DNS + HTTPS + socket.io polling + WebSocket) ───

    private fun testDoc2uClicked() {
        val network = ConnectedNetworkChecker.getActiveWifiNetwork(this)
        if (network == null) {
            Toast.makeText(this, R.string.not_connected_for_doc2u, Toast.LENGTH_SHORT).show()
            return
        }

        binding.btnTestDoc2u.isEnabled = false
        // tvDoc2uResult shows per-step status in real time, mirroring tvSpeedResult above
        executor.execute {
            // Same pattern as the speed test, with four steps: DNS, HTTPS, polling, WebSocket.
            val result = Doc2uConnectivityTester.run(network) { step ->
                val msgRes = when (step) {
                    Doc2uConnectivityTester.Step.DNS -> R.string.testing_doc2u_dns
                    Doc2uConnectivityTester.Step.HTTPS -> R.string.testing_doc2u_https
                    Doc2uConnectivityTester.Step.POLLING -> R.string.testing_doc2u_polling
                    Doc2uConnectivityTester.Step.WEBSOCKET -> R.string.testing_doc2u_websocket
                }
                mainHandler.post { binding.tvDoc2uResult.text = getString(msgRes) }
            }
            mainHandler.post {
                binding.btnTestDoc2u.isEnabled = true
                // One line per step result, in the same order as the steps.
                binding.tvDoc2uResult.text = listOf(
                    result.dns, result.https, result.socketIoPolling, result.socketIoWebSocket
                ).joinToString("\n") { it.detail }
                connectedAnalysis = connectedAnalysis?.copy(doc2uConnectivity = result)
                binding.btnShowConnectedDetail.isEnabled = connectedAnalysis != null
            }
        }
    }

    // ── Send report to the server ─────────────────────────────────────────────

    private fun sendWifiReport() {
        // Sending is refused only when there is neither a connected analysis nor any scanned
        // network; either one alone is enough.
        if (connectedAnalysis == null && lastScanAnalyses.isEmpty()) {
            Toast.makeText(this, R.string.send_report_nothing, Toast.LENGTH_SHORT).show()
            return
        }
        // The payload is built on the main thread before the hand-off, so the worker reads none of
        // the activity's fields.
        val payload = WifiReportSender.buildPayload(this, connectedAnalysis, lastScanAnalyses)
        binding.btnSendReport.isEnabled = false
        executor.execute {
            // send returns a Boolean, which chooses between the success toast and the error toast.
            val success = WifiReportSender.send(payload)
            mainHandler.post {
                binding.btnSendReport.isEnabled = true
                Toast.makeText(
                    this,
                    if (success) R.string.send_report_success else R.string.send_report_error,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onDestroy() {
        super.onDestroy()
        // Unregistration mirrors the registrations: the receiver only if it was registered, the
        // callback only if it was created, which happens on API 31+ only.
        if (receiverRegistered) unregisterReceiver(scanReceiver)
        wifiCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(it)
            wifiCallback = null
        }
        // Clears the WifiInfo that the callback stored in the shared ConnectedNetworkChecker.
        ConnectedNetworkChecker.callbackWifiInfo = null
        // shutdown accepts no new tasks but lets any queued test or send finish.
        executor.shutdown()
    }

    companion object {
        /**
         * Log tag for the debug messages in testConnectedNetwork.
         */
        private const val TAG = "FenmeRoWifi"
    }
}
