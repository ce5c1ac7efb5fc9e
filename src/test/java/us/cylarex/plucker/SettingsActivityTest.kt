/*
 * Opens SettingsActivity with the intent that MainActivity's btnCfg sends. It checks that each
 * edit reaches VerdictConfig once the looper runs, with no save step, and that reset restores the
 * defaults both in storage and on screen.
 */
package us.cylarex.plucker

import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun editsAreSavedAsMadeAndDefaultsComeBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.btnCfg).performClick()
        // Pops the intent MainActivity sent, which is then used to build the settings activity.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        assertEquals("95", settings.text(R.id.editChipTemp))

        settings.findViewById<EditText>(R.id.editChipTemp).setText("101")
        // Text that is not a number, and empty text, both read back as the defaults: 70 for the
        // hashrate percent and 3 for dead boards.
        settings.findViewById<EditText>(R.id.editHashratePct).setText("abc")
        settings.findViewById<EditText>(R.id.editDeadBoards).setText("")
        // Spinner choices are set by position: position 1 of the sleeping spinner and position 0
        // of the dead-fan spinner both read back as "warn".
        settings.findViewById<Spinner>(R.id.spinSleeping).setSelection(1)
        settings.findViewById<Spinner>(R.id.spinDeadFan).setSelection(0)
        // Idling runs the listeners posted to the looper before storage is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(101, VerdictConfig.chipTempWarn(app))
        assertEquals(70, VerdictConfig.hashratePctWarn(app))
        assertEquals(3, VerdictConfig.deadBoardsPull(app))
        assertEquals("warn", VerdictConfig.sleepingVerdict(app))
        assertEquals("warn", VerdictConfig.deadFanVerdict(app))

        settings.findViewById<android.view.View>(R.id.btnResetDefaults).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(95, VerdictConfig.chipTempWarn(app))
        assertEquals("skip", VerdictConfig.sleepingVerdict(app))
        assertEquals("pull", VerdictConfig.deadFanVerdict(app))
        // Reset also rewrites the field shown on screen, not only the stored value.
        assertEquals("95", settings.text(R.id.editChipTemp))
    }
}
