/*
 * Drives MainActivity end to end under Robolectric, where each test first sets up the activity.
 * Most tests then start the UdpListenerService the activity asked Android for and launch a
 * StubMiner process that sends its report to the service's sockets. The scan that follows runs off
 * the main looper, so tests poll with waitFor, which idles that looper, until the status label
 * reads "Report ready" or "Error". They then read the labels, the report text and the verdict
 * circle's color. After each test, close ends the stub processes, the service and the activity, in
 * that order, and the stub paths are resolved from the working directory.
 */
package us.cylarex.plucker

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import us.cylarex.plucker.model.MinerEvent

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Null until a test starts the service; close destroys it only in that case.
     */
    private var service: ServiceController<UdpListenerService>? = null
    /**
     * Every stub process a test starts, killed and waited for in close so none outlives its test.
     */
    private val stubs = mutableListOf<Process>()

    @Before
    fun launch() {
        // setup() takes the activity through create, start and resume, so its permission request
        // and its request to start the service have already happened when a test body begins.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        // Each process is destroyed and then waited on, so it has ended before the next test
        // launches its own stubs.
        stubs.forEach { it.destroy(); it.waitFor() }
        service?.destroy()
        // The activity is taken down through pause and stop before destroy, the order Android
        // itself uses.
        main.pause().stop().destroy()
    }

    /** Starts the service that MainActivity asked Android for. */
    private fun startService(): UdpListenerService {
        // Pops the intent MainActivity recorded during setup, so the service is built with the
        // same intent the app sent.
        val intent = shadowOf(app).nextStartedService
        // create() and then startCommand run onCreate and onStartCommand, which posts the
        // foreground notification and binds both UDP ports. The controller is kept so close can
        // destroy the service, which closes those sockets.
        service = Robolectric.buildService(UdpListenerService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    /** A stand-in miner sends its IP report to the listening app, which scans it. */
    private fun scanStub(firmware: String, ip: String, values: String = "stubs/$firmware.properties"): MainActivity {
        // The service is started first so its sockets are bound before the stub sends its report.
        startService()
        // The stub runs as a separate java process, given the firmware name, the address it serves
        // on and the properties file whose values it reports.
        stubs += startStub("stubs/StubMiner.java", firmware, ip, values)
        val activity = main.get()
        // Returns only once the scan has finished and the report is shown; waitFor throws after 30
        // seconds otherwise.
        waitFor { activity.text(R.id.statusLabel) == "Report ready" }
        return activity
    }

    /**
     * Reads the verdict circle's fill from its GradientDrawable so it can be compared with the
     * color resources; the cast throws if the background is another drawable.
     */
    private fun MainActivity.verdictColor() =
        (findViewById<View>(R.id.verdictCircle).background as GradientDrawable).color!!.defaultColor

    @Test
    fun startShowsTheScreenAndListens() {
        val activity = main.get()
        // The channel is checked before the service is started, so it must already exist from app
        // or activity startup.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(PluckerApp.CHANNEL_ID))
        assertEquals("Listening…", activity.text(R.id.statusLabel))
        assertEquals("v1.0.2", activity.text(R.id.lblVersion))
        assertEquals(listOf("Diagnostics", "Copy", "Clear", "Settings"),
            listOf(R.id.btnDiag, R.id.btnCopy, R.id.btnClear, R.id.btnCfg).map { activity.text(it) })
        // single() also fails if more than one permission was requested.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // Starting the service here also consumes the intent that setup recorded.
        val notification = shadowOf(startService()).lastForegroundNotification
        assertEquals(PluckerApp.CHANNEL_ID, notification.channelId)
        assertEquals(app.getString(R.string.notification_text),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun braiinsMinerIsHeardScannedAndJudged() {
        val activity = scanStub("braiins", "127.0.0.2")
        assertEquals("IP: 127.0.0.2", activity.text(R.id.lblIp))
        assertEquals("MAC: 02:1a:2b:3c:4d:01", activity.text(R.id.lblMac))
        assertEquals("FW: braiins", activity.text(R.id.lblFw))
        val report = activity.text(R.id.reportText)
        assertTrue(report, report.contains("Model:          Antminer S19j Pro"))
        assertTrue(report, report.contains("15s:            103.90 TH/s"))
        assertTrue(report, report.contains("Power Limit:    3100 W"))
        assertTrue(report, report.contains("Chip Max:       74.0 C"))
        // No call failed against this stub, so the report has no notes section.
        assertFalse(report, report.contains("DATA COLLECTION NOTES"))
        assertEquals("GOOD", activity.text(R.id.verdictLabel))
        assertEquals(app.getColor(R.color.verdict_good), activity.verdictColor())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.verdictView).visibility)
    }

    @Test
    fun whatsminerWithStoppedFanIsPulled() {
        // stubValues writes a temporary copy of the properties with fans set to "0,6300", so the
        // first fan, shown as Fan In, reads 0 RPM and the dead-fan rule gives PULL.
        val activity = scanStub("whatsminer", "127.0.0.3", stubValues("whatsminer", "fans" to "0,6300"))
        assertEquals("IP: 127.0.0.3", activity.text(R.id.lblIp))
        assertEquals("FW: whatsminer", activity.text(R.id.lblFw))
        val report = activity.text(R.id.reportText)
        assertTrue(report, report.contains("Model:          M50S_VH20"))
        assertTrue(report, report.contains("5s:             126.00 TH/s"))
        assertTrue(report, report.contains("Fan In:         0 RPM  *** STOPPED ***"))
        assertTrue(report, report.contains("Voltage In:     231250 mV"))
        assertEquals("PULL", activity.text(R.id.verdictLabel))
        assertEquals("• Dead fan: Fan In at 0 RPM", activity.text(R.id.verdictReasons))
        assertEquals(app.getColor(R.color.verdict_pull), activity.verdictColor())
    }

    @Test
    fun stockAntminerWithDeadBoardIsWarned() {
        // Zeroing one board leaves two of three working, so the hashrate falls to 66% of target,
        // below the 70% warn level that settings fall back to. One dead board is under the default
        // pull count, so both reasons stay WARN.
        val activity = scanStub("stock", "127.0.0.4", stubValues("stock", "board2.ghs" to "0"))
        assertEquals("MAC: ab:cd:ef:01:02:03", activity.text(R.id.lblMac))
        assertEquals("FW: stock", activity.text(R.id.lblFw))
        val report = activity.text(R.id.reportText)
        assertTrue(report, report.contains("Model:          Antminer S19 Pro"))
        assertTrue(report, report.contains("Fan 4:         5700 RPM"))
        assertTrue(report, report.contains("Hashrate:     0.00 GH/s"))
        assertEquals("WARN", activity.text(R.id.verdictLabel))
        assertEquals("• 1 of 3 hashboard dead\n• Hashrate at 66% of target", activity.text(R.id.verdictReasons))
        assertEquals(app.getColor(R.color.verdict_warn), activity.verdictColor())
    }

    @Test
    fun failedCallsAreNotedAndASilentMinerFails() {
        // Marking get_psu unsupported makes that one call fail; the report still carries the other
        // data and lists the failure under its notes.
        var activity = scanStub("whatsminer", "127.0.0.5", stubValues("whatsminer", "unsupported" to "get_psu"))
        val report = activity.text(R.id.reportText)
        assertTrue(report, report.contains("DATA COLLECTION NOTES"))
        assertTrue(report, report.contains("  get_psu: "))
        assertTrue(report, report.contains("Model:          M50S_VH20"))

        // Calling onMinerDetected directly skips the UDP path; no stub serves this address, so the
        // scan ends in Error with the address in the report.
        activity.onMinerDetected(MinerEvent("127.0.0.9", null, 14235))
        waitFor { activity.text(R.id.statusLabel) == "Error" }
        assertTrue(activity.text(R.id.reportText).startsWith("Scan failed for 127.0.0.9:"))
    }

    @Test
    fun newerMinerReplacesTheRunningScan() {
        // A slow miner: it takes each request and hangs up 300 ms later without an answer.
        val slow = ServerSocket(4028, 50, InetAddress.getByName("127.0.0.8"))
        // Counts the connections the slow server has held and closed; the test waits for at least
        // two.
        val hungUp = AtomicInteger()
        thread(isDaemon = true) {
            while (true) {
                // accept throws once slow is closed, which ends this thread.
                val c = runCatching { slow.accept() }.getOrNull() ?: break
                // Holding each connection for 300 ms keeps the first scan in flight while the
                // second event arrives.
                Thread.sleep(300)
                c.close()
                hungUp.incrementAndGet()
            }
        }
        stubs += startStub("stubs/StubMiner.java", "stock", "127.0.0.6")
        // Waits until the stub accepts connections on its address, so the second scan can finish
        // right away.
        waitFor { runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.6", 4028)) } }.isSuccess }
        val activity = main.get()
        val shown = mutableListOf<String>()
        // Records every text the report view ever shows, so a "Scan failed" that is shown briefly
        // and then overwritten is still caught.
        activity.findViewById<TextView>(R.id.reportText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { shown += s.toString() }
        })
        // Two events back to back: the second must replace the first's running scan.
        activity.onMinerDetected(MinerEvent("127.0.0.8", null, 14235))
        activity.onMinerDetected(MinerEvent("127.0.0.6", null, 14235))
        // The slow miner's firmware check asks twice; then its cancelled scan resumes.
        waitFor { activity.text(R.id.statusLabel) == "Report ready" && hungUp.get() >= 2 }
        // Keeps idling the looper for about 500 ms (25 rounds of 20 ms) after the cancelled scan's
        // connections end, so any late result it posts lands in shown before the check.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Closing the server socket makes accept throw and ends the accept thread.
        slow.close()
        assertEquals("IP: 127.0.0.6", activity.text(R.id.lblIp))
        // The assertion message is the whole text history, printed if the cancelled scan ever
        // showed an error.
        assertTrue(shown.joinToString("\n"), shown.none { it.startsWith("Scan failed") })
    }

    @Test
    fun diagnosticsCopyAndClear() {
        val activity = scanStub("stock", "127.0.0.7")
        val report = activity.findViewById<View>(R.id.reportScroll)
        val diag = activity.findViewById<TextView>(R.id.btnDiag)
        // btnDiag toggles the report view on and off and relabels itself to match.
        diag.performClick()
        assertEquals(View.VISIBLE, report.visibility)
        assertEquals("Back", diag.text.toString())
        diag.performClick()
        assertEquals(View.GONE, report.visibility)
        assertEquals("Diagnostics", diag.text.toString())

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        activity.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals(activity.text(R.id.reportText), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())

        // Clear resets the status, labels and report text to their idle values but leaves the
        // report scroll visible.
        activity.findViewById<View>(R.id.btnClear).performClick()
        assertEquals("Listening…", activity.text(R.id.statusLabel))
        assertEquals(listOf("IP: --", "MAC: --", "FW: --", ""),
            listOf(R.id.lblIp, R.id.lblMac, R.id.lblFw, R.id.reportText).map { activity.text(it) })
        assertEquals(View.VISIBLE, report.visibility)
        // The clipboard still holds the earlier report, and copying the empty report after clear
        // leaves it unchanged.
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        activity.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals(copied, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
