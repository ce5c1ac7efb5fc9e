/*
 * Runs MainActivity against a local update server started as a stub process, pointing
 * UpdateChecker at it through the plucker.update.url property before setup so that the check made
 * at startup reaches it. One test offers a higher version code and follows the install through to
 * the installer intent and the downloaded file. The other offers this build's own version code and
 * expects no dialog.
 */
package us.cylarex.plucker

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    /**
     * The property's value before the test, put back after each test.
     */
    private val defaultUrl = System.getProperty("plucker.update.url")
    private var server: Process? = null

    @After
    fun stop() {
        server?.destroy()
        server?.waitFor()
        System.setProperty("plucker.update.url", defaultUrl)
    }

    /** Starts MainActivity against the stand-in update server offering [versionCode]. */
    private fun launchAgainst(versionCode: Int): MainActivity {
        // Binding port 0 and then closing the socket yields a free port number to hand to the
        // server.
        val port = ServerSocket(0).use { it.localPort }
        val apk = File.createTempFile("plucker", ".apk").apply { writeText("new apk"); deleteOnExit() }
        server = startStub("stubs/StubUpdateServer.java", "$port", "$versionCode", "1.0.3", apk.path)
        // Waits until the server accepts connections, so the check at startup can't run before it
        // is up.
        waitFor { runCatching { Socket("localhost", port).close() }.isSuccess }
        // Set before the activity is built, since updateUrl reads the property only when check
        // runs.
        System.setProperty("plucker.update.url", "http://localhost:$port/latest.json")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun newerVersionIsOfferedAndHandedToTheInstaller() {
        val activity = launchAgainst(4)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Version 1.0.3 is available. Download and install it now?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // The download runs on the IO dispatcher, so this polls until an ACTION_VIEW intent
        // appears, discarding any other started activity it pops.
        waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The authority is the package name plus .fileprovider, as install builds it.
        assertEquals("us.cylarex.plucker.fileprovider", install!!.data!!.authority)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("new apk", File(activity.cacheDir, "updates/update.apk").readText())
    }

    @Test
    fun sameVersionShowsNothing() {
        launchAgainst(BuildConfig.VERSION_CODE)
        // Idles for about two seconds, 100 rounds of 20 ms, giving the check time to answer before
        // asserting that no dialog appeared.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
