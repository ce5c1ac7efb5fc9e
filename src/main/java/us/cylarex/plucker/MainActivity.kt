/*
 * Shows miners announced over UDP and judges each one. onCreate starts the listener service and
 * collects PluckerApp.minerEvents, and each event goes to onMinerDetected. That method resets the
 * labels, cancels any running scan and launches runScan, which finds the firmware type, collects
 * data off the main thread, builds a text report and a verdict, and then shows the verdict. The
 * verdict pane and the report pane share one area. showingDiag and lastMinerData decide which pane
 * is visible and what the toggle button says, and clearReport returns everything to the listening
 * state.
 */
package us.cylarex.plucker

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.cylarex.plucker.model.MinerData
import us.cylarex.plucker.model.MinerEvent

class MainActivity : AppCompatActivity() {

    private lateinit var statusLabel: TextView
    private lateinit var lblIp: TextView
    private lateinit var lblMac: TextView
    private lateinit var lblFw: TextView
    private lateinit var reportText: TextView
    private lateinit var reportScroll: ScrollView
    private lateinit var verdictView: ScrollView
    private lateinit var verdictCircle: View
    private lateinit var verdictLabel: TextView
    private lateinit var verdictReasons: TextView
    private lateinit var btnDiag: Button
    /**
     * Holds the running scan so that a newer event can cancel it before starting its own.
     */
    private var scanJob: Job? = null
    /**
     * Set only after a scan finishes, and cleared by a new event or by clearReport; showReportView
     * reads it to choose the toggle button's text.
     */
    private var lastMinerData: MinerData? = null
    /**
     * True while the report pane is shown through the toggle instead of the verdict pane.
     */
    private var showingDiag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusLabel = findViewById(R.id.statusLabel)
        lblIp = findViewById(R.id.lblIp)
        lblMac = findViewById(R.id.lblMac)
        lblFw = findViewById(R.id.lblFw)
        reportText = findViewById(R.id.reportText)
        reportScroll = findViewById(R.id.reportScroll)
        verdictView = findViewById(R.id.verdictView)
        verdictCircle = findViewById(R.id.verdictCircle)
        verdictLabel = findViewById(R.id.verdictLabel)
        verdictReasons = findViewById(R.id.verdictReasons)
        btnDiag = findViewById(R.id.btnDiag)

        findViewById<TextView>(R.id.lblVersion).text = "v${BuildConfig.VERSION_NAME}"

        btnDiag.setOnClickListener { toggleDiagView() }
        findViewById<Button>(R.id.btnCopy).setOnClickListener { copyReport() }
        findViewById<Button>(R.id.btnClear).setOnClickListener { clearReport() }
        findViewById<Button>(R.id.btnCfg).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // requestPermissions returns without waiting for the user's answer, so the service starts
        // whether or not permission is granted.
        requestNotificationPermission()
        startUdpService()
        collectMinerEvents()
        UpdateChecker.check(this)
    }

    private fun requestNotificationPermission() {
        // Only Android 13 and later need a runtime grant to post notifications, so earlier
        // versions skip the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1
                )
            }
        }
    }

    private fun startUdpService() {
        val intent = Intent(this, UdpListenerService::class.java)
        ContextCompat.startForegroundService(this, intent)
    }

    private fun collectMinerEvents() {
        // collect suspends for as long as the flow emits, and lifecycleScope cancels it when the
        // activity is destroyed.
        lifecycleScope.launch {
            PluckerApp.minerEvents.collect { event ->
                onMinerDetected(event)
            }
        }
    }

    /**
     * Resets every label and pane for the new miner before any scan result arrives; a null MAC
     * shows "detecting..." until the scan or the announcement supplies one.
     */
    fun onMinerDetected(event: MinerEvent) {
        lblIp.text = "IP: ${event.ip}"
        lblMac.text = "MAC: ${event.mac ?: "detecting..."}"
        lblFw.text = "FW: detecting..."
        setStatus("Detected — scanning...", R.color.status_warn)
        // Without data, showReportView labels the button as diagnostics rather than back while the
        // new scan runs.
        lastMinerData = null
        showingDiag = false
        reportText.text = "Miner detected at ${event.ip} (port ${event.port})\nScanning...\n"
        showReportView()

        // Cancelling first keeps an older scan from writing its miner's labels and report over the
        // new one.
        scanJob?.cancel()
        scanJob = lifecycleScope.launch { runScan(event.ip, event.mac) }
    }

    /**
     * Runs on the lifecycleScope's main dispatcher, and only the network calls switch to IO, so
     * every view update here happens on the main thread.
     */
    private suspend fun runScan(ip: String, udpMac: String?) {
        try {
            appendReport("Detecting firmware type...\n")

            val fwType = withContext(Dispatchers.IO) { MinerApis.detectFirmware(ip) }
            lblFw.text = "FW: $fwType"
            appendReport("Firmware: $fwType\nCollecting data...\n")

            // Any firmware string other than "braiins" or "whatsminer", including an unrecognised
            // one, goes to the stock Antminer collector.
            val data = withContext(Dispatchers.IO) {
                when (fwType) {
                    "braiins"      -> MinerApis.collectBraiins(ip)
                    "whatsminer"   -> MinerApis.collectWhatsminer(ip)
                    else           -> MinerApis.collectStockAntminer(ip)
                }
            }

            // Fall back to the MAC reported by the UDP announcement
            if (udpMac != null && data.mac == null) {
                data.mac = udpMac
            }
            data.mac?.let { lblMac.text = "MAC: $it" }

            // Replacing the text drops the progress lines that appendReport added during the scan.
            val report = ReportBuilder.formatReport(data, this)
            reportText.text = report
            // Stored only on success, so switching to the report pane later labels the button as
            // back.
            lastMinerData = data

            val result = MinerVerdict.evaluate(data, this)
            showVerdict(result)

            setStatus("Report ready", R.color.status_ok)

        } catch (e: Exception) {
            // A scan that a newer event cancelled leaves the screen to the newer miner.
            currentCoroutineContext().ensureActive()
            // Replaces the whole report, including the progress lines, with the failure message.
            reportText.text = "Scan failed for $ip:\n${e.message}"
            setStatus("Error", R.color.status_err)
        }
    }

    private fun showVerdict(result: VerdictResult) {
        // As an expression, this when must cover every Verdict value, so adding a value fails to
        // compile until it is mapped here and below.
        val colorRes = when (result.verdict) {
            Verdict.PULL -> R.color.verdict_pull
            Verdict.WARN -> R.color.verdict_warn
            Verdict.GOOD -> R.color.verdict_good
            Verdict.SLEEPING -> R.color.verdict_sleeping
        }
        (verdictCircle.background as? GradientDrawable)?.setColor(ContextCompat.getColor(this, colorRes))

        val labelRes = when (result.verdict) {
            Verdict.PULL -> R.string.verdict_pull
            Verdict.WARN -> R.string.verdict_warn
            Verdict.GOOD -> R.string.verdict_good
            Verdict.SLEEPING -> R.string.verdict_sleeping
        }
        // The label reuses the circle's colour, so both always match the verdict.
        verdictLabel.text = getString(labelRes)
        verdictLabel.setTextColor(ContextCompat.getColor(this, colorRes))

        if (result.reasons.isNotEmpty()) {
            // Each reason becomes a bullet line, so reasons ["a","b"] produce "• a\n• b"; an empty
            // list hides the view instead of leaving a blank area.
            verdictReasons.text = result.reasons.joinToString("\n") { "• $it" }
            verdictReasons.visibility = View.VISIBLE
        } else {
            verdictReasons.visibility = View.GONE
        }

        // A new verdict always brings the verdict pane back, even if the user had switched to the
        // report.
        showingDiag = false
        showVerdictView()
    }

    /**
     * Swaps between the two panes, and the flag records which one is now showing.
     */
    private fun toggleDiagView() {
        if (showingDiag) {
            showVerdictView()
            showingDiag = false
        } else {
            showReportView()
            showingDiag = true
        }
    }

    private fun showVerdictView() {
        verdictView.visibility = View.VISIBLE
        reportScroll.visibility = View.GONE
        btnDiag.text = getString(R.string.btn_diag)
    }

    private fun showReportView() {
        verdictView.visibility = View.GONE
        reportScroll.visibility = View.VISIBLE
        // With data, the report is a detail view reached from the verdict, so the button reads
        // back; during a scan there is no verdict yet, so it keeps the diagnostics text.
        btnDiag.text = getString(if (lastMinerData != null) R.string.btn_back else R.string.btn_diag)
    }

    private fun appendReport(text: String) {
        // Appends rather than replaces, so scan progress builds up line by line under the
        // detection message.
        reportText.append(text)
    }

    private fun setStatus(text: String, colorRes: Int) {
        statusLabel.text = text
        statusLabel.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    private fun copyReport() {
        val text = reportText.text.toString()
        // An empty report copies nothing and shows no toast.
        if (text.isNotEmpty()) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Plucker Report", text))
            Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show()
            setStatus("Copied to clipboard", R.color.status_ok)
        }
    }

    /**
     * Puts the screen back to the listening state; the listener service is not stopped here, so
     * the next announcement starts a new scan.
     */
    private fun clearReport() {
        reportText.text = ""
        lastMinerData = null
        showingDiag = false
        lblIp.text = "IP: --"
        lblMac.text = "MAC: --"
        lblFw.text = "FW: --"
        // Sets the same pane state as showReportView with no data, writing the button text
        // directly.
        verdictView.visibility = View.GONE
        reportScroll.visibility = View.VISIBLE
        btnDiag.text = getString(R.string.btn_diag)
        setStatus("Listening…", R.color.status_ok)
    }
}
