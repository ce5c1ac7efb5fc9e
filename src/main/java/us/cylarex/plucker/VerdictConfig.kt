/*
 * Reads the verdict engine's settings from a private SharedPreferences file, with one getter per
 * key. Each getter falls back to its matching default constant when the key is unset. Writes go
 * through the editor returned by edit, and the getters see those changes once the caller applies
 * or commits them.
 */
package us.cylarex.plucker

import android.content.Context
import android.content.SharedPreferences

/**
 * User-tunable thresholds/preferences for the fix-verdict engine.
 * Backed by the "verdict_config" SharedPreferences file.
 */
object VerdictConfig {
    private const val PREFS_NAME = "verdict_config"

    /**
     * Keys are public so that code writing through edit can use the same names the getters read.
     */
    const val KEY_SLEEPING_VERDICT = "sleeping_verdict"
    const val KEY_DEAD_FAN_VERDICT = "dead_fan_verdict"
    const val KEY_CHIP_TEMP_WARN = "chip_temp_warn"
    const val KEY_HASHRATE_PCT_WARN = "hashrate_pct_warn"
    const val KEY_REPORT_TEMP_WARN = "report_temp_warn"
    const val KEY_DEAD_BOARDS_PULL = "dead_boards_pull"

    /**
     * Verdict defaults are plain strings, not Verdict values, and stored text is returned
     * unchanged.
     */
    const val DEF_SLEEPING_VERDICT = "skip"
    const val DEF_DEAD_FAN_VERDICT = "pull"
    const val DEF_CHIP_TEMP_WARN = 95
    const val DEF_HASHRATE_PCT_WARN = 70
    const val DEF_REPORT_TEMP_WARN = 80
    const val DEF_DEAD_BOARDS_PULL = 3

    /**
     * Looked up on every call rather than cached, so each getter needs a Context.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * getString is typed nullable in Kotlin, so the elvis operator turns any null back into the
     * default and keeps the result non-null.
     */
    fun sleepingVerdict(ctx: Context): String =
        prefs(ctx).getString(KEY_SLEEPING_VERDICT, DEF_SLEEPING_VERDICT) ?: DEF_SLEEPING_VERDICT

    fun deadFanVerdict(ctx: Context): String =
        prefs(ctx).getString(KEY_DEAD_FAN_VERDICT, DEF_DEAD_FAN_VERDICT) ?: DEF_DEAD_FAN_VERDICT

    /**
     * getInt throws ClassCastException if a non-int value, such as a string, was stored under this
     * key.
     */
    fun chipTempWarn(ctx: Context): Int =
        prefs(ctx).getInt(KEY_CHIP_TEMP_WARN, DEF_CHIP_TEMP_WARN)

    fun hashratePctWarn(ctx: Context): Int =
        prefs(ctx).getInt(KEY_HASHRATE_PCT_WARN, DEF_HASHRATE_PCT_WARN)

    fun reportTempWarn(ctx: Context): Int =
        prefs(ctx).getInt(KEY_REPORT_TEMP_WARN, DEF_REPORT_TEMP_WARN)

    fun deadBoardsPull(ctx: Context): Int =
        prefs(ctx).getInt(KEY_DEAD_BOARDS_PULL, DEF_DEAD_BOARDS_PULL)

    /** Editor for the verdict config preferences. */
    fun edit(ctx: Context): SharedPreferences.Editor =
        prefs(ctx).edit()
}
