/*
 * Checks MinerVerdict.evaluate and ReportBuilder.formatReport against the thresholds kept by
 * VerdictConfig. Each test first judges with the defaults, then writes a setting and judges again.
 * Settings stay in the app's preferences for the rest of the test, so the order of steps inside a
 * test matters, while Robolectric gives each test a fresh application.
 */
package us.cylarex.plucker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.cylarex.plucker.model.FanData
import us.cylarex.plucker.model.HashboardData
import us.cylarex.plucker.model.MinerData

/** The verdict rules and the report's temperature mark, with the settings that tune them. */
@RunWith(RobolectricTestRunner::class)
class MinerVerdictTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun set(key: String, value: Any) {
        // commit() writes synchronously, so the next evaluate reads the new value; only Int and
        // String values are handled.
        VerdictConfig.edit(app).apply { if (value is Int) putInt(key, value) else putString(key, value as String) }.commit()
    }

    /**
     * A baseline that trips no rule: hashrate at 100% of target, chips at 70°C, one spinning fan
     * and three boards that have chips.
     */
    private fun healthy() = MinerData(
        firmwareType = "braiins",
        hashrateGhs5s = 100_000.0,
        targetHashrateGhs = 100_000.0,
        chipTempMax = 70.0,
        fans = listOf(FanData(index = 0, rpm = 5000)),
        hashboards = List(3) { HashboardData(index = it, chips = 126, hashrateGhs5s = 33_000.0) },
    )

    private fun judge(data: MinerData) = MinerVerdict.evaluate(data, app)

    @Test
    fun sleepingMinerFollowsTheSetting() {
        // A sleeping miner is judged SLEEPING by default despite zero hashrate; under "pull" the
        // reason given is zero hashrate, not sleep.
        val sleeping = healthy().apply { isSleeping = true; hashrateGhs5s = 0.0 }
        assertEquals(VerdictResult(Verdict.SLEEPING, emptyList()), judge(sleeping))
        set(VerdictConfig.KEY_SLEEPING_VERDICT, "warn")
        assertEquals(VerdictResult(Verdict.WARN, listOf("Miner is sleeping")), judge(sleeping))
        set(VerdictConfig.KEY_SLEEPING_VERDICT, "pull")
        assertEquals(VerdictResult(Verdict.PULL, listOf("Zero total hashrate")), judge(sleeping))
        assertEquals(VerdictResult(Verdict.GOOD, emptyList()), judge(healthy()))
    }

    @Test
    fun deadFanPullsOrWarnsAsSet() {
        // Only the fan at 0 RPM is flagged, named by its position; the fan with a null rpm adds no
        // reason.
        val data = healthy().apply { fans = listOf(FanData(position = "rear", rpm = 0), FanData(index = 2, rpm = null)) }
        assertEquals(VerdictResult(Verdict.PULL, listOf("Dead fan: rear at 0 RPM")), judge(data))
        set(VerdictConfig.KEY_DEAD_FAN_VERDICT, "warn")
        assertEquals(Verdict.WARN, judge(data).verdict)
    }

    @Test
    fun deadBoardsWarnUntilTheSetCountAndAllDeadPulls() {
        // Board 1 reporting zero chips counts as dead.
        val oneDead = healthy().apply { hashboards = hashboards!!.mapIndexed { i, b -> if (i == 1) b.copy(chips = 0) else b } }
        assertEquals(VerdictResult(Verdict.WARN, listOf("1 of 3 hashboard dead")), judge(oneDead))
        set(VerdictConfig.KEY_DEAD_BOARDS_PULL, 1)
        assertEquals(Verdict.PULL, judge(oneDead).verdict)

        val allDead = healthy().apply {
            hashrateGhs5s = 0.0
            // Disabled boards count as dead too; with all three dead, the only reason listed is
            // the all-dead one, without a separate hashrate reason.
            hashboards = hashboards!!.map { it.copy(enabled = false) }
        }
        assertEquals(VerdictResult(Verdict.PULL, listOf("All 3 hashboards dead")), judge(allDead))
    }

    @Test
    fun hashrateAndChipTempWarnBelowAndAboveTheirSettings() {
        val slow = healthy().apply { hashrateGhs5s = 69_900.0 }
        // 69,900 of 100,000 GH/s is 69.9%, shown as 69%, so the percentage is truncated rather
        // than rounded and falls under the default warn level.
        assertEquals(VerdictResult(Verdict.WARN, listOf("Hashrate at 69% of target")), judge(slow))
        set(VerdictConfig.KEY_HASHRATE_PCT_WARN, 60)
        assertEquals(Verdict.GOOD, judge(slow).verdict)

        val hot = healthy().apply { chipTempMax = 95.0 }
        // 95°C warns at the default limit of 95, so the limit itself already warns; raising it to
        // 96 clears the warning.
        assertEquals(VerdictResult(Verdict.WARN, listOf("Chip temp 95°C — check airflow")), judge(hot))
        set(VerdictConfig.KEY_CHIP_TEMP_WARN, 96)
        assertEquals(Verdict.GOOD, judge(hot).verdict)
    }

    @Test
    fun reportMarksTemperaturesAboveTheSetting() {
        // 82°C is marked HIGH by default, and setting the report threshold to 85 removes the mark,
        // so the report uses its own threshold, separate from the verdict's.
        val data = MinerData(firmwareType = "whatsminer", chipTempMax = 82.0)
        assertTrue(ReportBuilder.formatReport(data, app).contains("Chip Max:       82.0 C  *** HIGH ***"))
        set(VerdictConfig.KEY_REPORT_TEMP_WARN, 85)
        assertFalse(ReportBuilder.formatReport(data, app).contains("HIGH"))
    }
}
