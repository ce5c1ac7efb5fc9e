/*
 * Builds a plain-text diagnostic report from one MinerData snapshot. formatReport walks the data
 * section by section and appends lines to a list, which it joins with newlines at the end. The
 * firmwareType string ("whatsminer", "stock" or "braiins") decides which fields, labels and
 * hashrate units each section shows. Private helpers turn nulls into "N/A", scale hashrates,
 * render uptimes and flag temperatures above a threshold. That threshold comes from VerdictConfig
 * when a Context is given and is 80 otherwise. The object keeps no state between calls, so calls
 * can come in any order.
 */
package us.cylarex.plucker

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import us.cylarex.plucker.model.MinerData

/**
 * Generate plain-text diagnostic reports from normalized [MinerData].
 *
 * Returns a multi-line string.
 */
object ReportBuilder {

    private const val SEP = "============================================================"

    // Default temperature warning threshold — callers MAY pass a live Context
    // so the user-tunable Settings value feeds in; otherwise this one applies.
    private const val DEF_TEMP_WARN      = 80

    /**
     * Generate a plain-text diagnostic report from normalized miner data.
     *
     * Optional [ctx] — when provided, the temp warning threshold comes
     * from the user's Settings (via [VerdictConfig]).
     * Pass null for tests / contexts without one.
     */
    fun formatReport(data: MinerData, ctx: Context? = null): String {
        // Resolved once and passed to every fmtTemp call below, so all temperature warnings in one
        // report use the same limit. With a null ctx it is 80.
        val tempWarn  = ctx?.let { VerdictConfig.reportTempWarn(it) } ?: DEF_TEMP_WARN
        val fw = data.firmwareType
        // A list of output lines rather than a StringBuilder; line breaks are only added by the
        // final joinToString and by the strings that section() returns.
        val sb = mutableListOf<String>()

        // Header
        sb += SEP
        sb += "  PLUCKER MINER DIAGNOSTIC REPORT"
        // The timestamp uses the device's default time zone. Locale.US keeps the digits and
        // separators fixed whatever the user's locale is.
        sb += "  Generated: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}"
        sb += SEP

        // Identification
        sb += section("IDENTIFICATION")
        sb += "  IP Address:     ${v(data.ip)}"
        sb += "  MAC Address:    ${v(data.mac)}"
        sb += "  Model:          ${v(data.model)}"
        sb += "  Serial:         ${v(data.serial)}"
        sb += "  Hostname:       ${v(data.hostname)}"
        sb += "  Firmware:       ${v(data.firmware)}"
        sb += "  Firmware Type:  $fw"
        // BOS+ flag and PSU serial are printed only for braiins; the PSU model is also printed for
        // whatsminer, which prints it again in the POWER SUPPLY section.
        if (fw == "braiins") {
            data.isBraiinsPlus?.let { sb += "  BOS+:           ${if (it) "Yes" else "No"}" }
            data.psuModel?.let { sb += "  PSU Model:      $it" }
            data.psuSerial?.let { sb += "  PSU Serial:     $it" }
        }
        if (fw == "whatsminer") {
            data.psuModel?.let { sb += "  PSU Model:      $it" }
        }

        // Status
        sb += section("STATUS")
        sb += "  Uptime:         ${fmtUptime(data.uptimeSeconds)}"
        if (fw == "braiins" && data.bosminerUptime != null) {
            sb += "  BOSminer Up:    ${fmtUptime(data.bosminerUptime)}"
        }
        sb += "  Sleeping:       ${if (data.isSleeping) "YES" else "No"}"

        // Status codes outside the map print as the bare number, e.g. 7 gives "Miner Status:   7".
        if (fw == "braiins" && data.minerStatus != null) {
            val statusMap = mapOf(0 to "Unspecified", 1 to "Not Started", 2 to "Normal",
                                   3 to "Paused", 4 to "Suspended", 5 to "Restricted")
            val s = data.minerStatus!!
            sb += "  Miner Status:   ${statusMap[s] ?: s}"
        }
        if (fw == "whatsminer" && data.sleepReason != null) {
            sb += "  Sleep Reason:   ${data.sleepReason}"
        }

        // Hashrate
        sb += section("HASHRATE")
        // Each firmware reports different averaging windows and base units. A firmware type not
        // listed here leaves the HASHRATE section with only its header, apart from the frequency
        // line.
        when (fw) {
            "whatsminer" -> {
                sb += "  5s:             ${fmtHashrate(data.hashrateMhs5s, "MH/s")}"
                sb += "  Average:        ${fmtHashrate(data.hashrateMhsAvg, "MH/s")}"
                sb += "  1m:             ${fmtHashrate(data.hashrateMhs1m, "MH/s")}"
                sb += "  15m:            ${fmtHashrate(data.hashrateMhs15m, "MH/s")}"
                data.targetHashrateMhs?.let { sb += "  Target:         ${fmtHashrate(it, "MH/s")}" }
            }
            "stock" -> {
                sb += "  5s:             ${fmtHashrate(data.hashrateGhs5s, "GH/s")}"
                sb += "  Average:        ${fmtHashrate(data.hashrateGhsAvg, "GH/s")}"
                sb += "  30m:            ${fmtHashrate(data.hashrateGhs30m, "GH/s")}"
                data.targetHashrate?.let { sb += "  Target:         ${fmtHashrate(it, "GH/s")}" }
            }
            "braiins" -> {
                sb += "  15s:            ${fmtHashrate(data.hashrateGhs15s, "GH/s")}"
                sb += "  1m:             ${fmtHashrate(data.hashrateGhs1m, "GH/s")}"
                sb += "  15m:            ${fmtHashrate(data.hashrateGhs15m, "GH/s")}"
                sb += "  1h:             ${fmtHashrate(data.hashrateGhs1h, "GH/s")}"
                sb += "  24h:            ${fmtHashrate(data.hashrateGhs24h, "GH/s")}"
                data.targetHashrateGhs?.let { sb += "  Target:         ${fmtHashrate(it, "GH/s")}" }
            }
        }

        // Printed for any firmware, whenever frequency is non-null.
        data.frequency?.let { sb += "  Frequency:      $it MHz" }

        // Power
        if (data.powerWatts != null || data.powerLimit != null) {
            sb += section("POWER")
            // toLong truncates, e.g. 3250.9 prints as "3250 W".
            data.powerWatts?.let { sb += "  Consumption:    ${it.toLong()} W" }
            data.powerLimit?.let { sb += "  Power Limit:    ${it.toLong()} W" }
            data.powerMode?.let { sb += "  Power Mode:     $it" }
            // The let block returns Unit, which is non-null, so the generic efficiency line is
            // used only when efficiencyJth is null.
            data.efficiencyJth?.let { sb += "  Efficiency:     $it J/TH" }
                ?: data.efficiency?.let { sb += "  Efficiency:     $it" }
        }

        // Shares
        sb += section("SHARES")
        sb += "  Accepted:       ${v(data.accepted)}"
        sb += "  Rejected:       ${v(data.rejected)}"
        data.stale?.let { sb += "  Stale:          $it" }
        data.hwErrors?.let { sb += "  HW Errors:      $it" }
        // A rate reported by the pool wins. Otherwise it is derived from the share counts, e.g.
        // 990 accepted and 10 rejected give 10 / 1000 * 100 = "1.00%".
        if (data.poolRejectedPct != null) {
            sb += "  Reject Rate:    ${data.poolRejectedPct}%"
        } else {
            val acc = data.accepted; val rej = data.rejected
            if (acc != null && rej != null) {
                val total = acc.toDouble() + rej.toDouble()
                // The total > 0 check skips the line when both counts are zero, so there is no
                // division by zero.
                if (total > 0) sb += "  Reject Rate:    ${"%.2f".format(rej / total * 100)}%"
            }
        }
        data.poolStalePct?.let { sb += "  Stale Rate:     $it%" }

        // Temperatures
        sb += section("TEMPERATURES")
        when (fw) {
            "whatsminer" -> {
                data.boardTemp?.let { sb += "  Board:          ${fmtTemp(it, tempWarn)}" }
                data.chipTempMin?.let { sb += "  Chip Min:       ${fmtTemp(it, tempWarn)}" }
                data.chipTempMax?.let { sb += "  Chip Max:       ${fmtTemp(it, tempWarn)}" }
                data.chipTempAvg?.let { sb += "  Chip Avg:       ${fmtTemp(it, tempWarn)}" }
                data.envTemp?.let { sb += "  Environment:    ${fmtTemp(it, tempWarn)}" }
            }
            "stock" -> {
                // Boards are numbered from 1 in list order.
                data.boardTemps?.forEachIndexed { i, t -> sb += "  Board ${i + 1}:        ${fmtTemp(t, tempWarn)}" }
                data.chipTempMin?.let { sb += "  Chip Min:       ${fmtTemp(it, tempWarn)}" }
                data.chipTempMax?.let { sb += "  Chip Max:       ${fmtTemp(it, tempWarn)}" }
                data.chipTempAvg?.let { sb += "  Chip Avg:       ${fmtTemp(it, tempWarn)}" }
            }
            "braiins" -> {
                data.boardTempMax?.let { sb += "  Board Max:      ${fmtTemp(it, tempWarn)}" }
                data.chipTempMax?.let { sb += "  Chip Max:       ${fmtTemp(it, tempWarn)}" }
            }
        }

        // Fans
        sb += section("FANS")
        // Whatsminer has only an inlet and an outlet fan. Every other firmware type, including
        // unknown ones, uses the generic fans list.
        if (fw == "whatsminer") {
            data.fanIn?.let {
                val warn = if (it == 0) "  *** STOPPED ***" else ""
                sb += "  Fan In:         $it RPM$warn"
            }
            data.fanOut?.let {
                val warn = if (it == 0) "  *** STOPPED ***" else ""
                sb += "  Fan Out:        $it RPM$warn"
            }
        } else {
            val fans = data.fans
            if (!fans.isNullOrEmpty()) {
                for (fan in fans) {
                    // Label falls back from position to index to "?".
                    val label   = fan.position ?: fan.index?.toString() ?: "?"
                    val rpm     = fan.rpm ?: "N/A"
                    // Only an exact reading of 0 is flagged; a null rpm prints "N/A" with no
                    // warning.
                    val warn    = if (fan.rpm == 0) "  *** STOPPED ***" else ""
                    // speedRatio is a fraction, shown as a whole percent, e.g. 0.75 gives "
                    // (75%)".
                    val speed   = fan.speedRatio?.let {
                        "  (${"%.0f".format(it * 100)}%)"
                    } ?: ""
                    sb += "  Fan $label:         $rpm RPM$speed$warn"
                }
            } else {
                sb += "  No fan data available"
            }
        }

        // Hashboards
        val hashboards = data.hashboards
        sb += section("HASHBOARDS")
        data.totalChips?.let { sb += "  Total Chips:    $it" }
        if (!hashboards.isNullOrEmpty()) {
            for (hb in hashboards) {
                // Board id falls back from index to id to name to "?".
                val idx = hb.index ?: hb.id ?: hb.name ?: "?"
                // Blank line so each board block stands apart from the one before it.
                sb += ""
                sb += "  --- Board $idx ---"

                hb.chips?.let  { sb += "    Chips:        $it" }
                hb.enabled?.let { sb += "    Enabled:      $it" }
                hb.status?.let  { sb += "    Status:       $it" }

                // The stock hashrate is printed raw, with no unit scaling, unlike the other two
                // firmwares.
                when (fw) {
                    "whatsminer" -> {
                        hb.hashrateMhs5s?.let  { sb += "    Hashrate 5s:  ${fmtHashrate(it, "MH/s")}" }
                        hb.hashrateMhsAvg?.let { sb += "    Hashrate Avg: ${fmtHashrate(it, "MH/s")}" }
                    }
                    "stock" -> hb.hashrate?.let { sb += "    Hashrate:     $it" }
                    "braiins" -> {
                        hb.hashrateGhs5s?.let  { sb += "    Hashrate 5s:  ${fmtHashrate(it, "GH/s")}" }
                        hb.hashrateGhsAvg?.let { sb += "    Hashrate Avg: ${fmtHashrate(it, "GH/s")}" }
                    }
                }

                // frequencyMhz is preferred when both are set.
                val freq = hb.frequencyMhz ?: hb.frequency
                freq?.let { sb += "    Frequency:    $it MHz" }

                // The list order fixes the order of the printed temperature lines. tempChip is
                // text, and text that does not parse as a number is dropped like a null.
                val tempFields = listOf(
                    "temp"          to hb.temp,
                    "temp_chip"     to hb.tempChip?.toDoubleOrNull(),
                    "temp_board"    to hb.tempBoard,
                    "temp_inlet"    to hb.tempInlet,
                    "temp_outlet"   to hb.tempOutlet,
                    "chip_temp_min" to hb.chipTempMin,
                    "chip_temp_max" to hb.chipTempMax,
                    "chip_temp_avg" to hb.chipTempAvg,
                )
                val tempLabels = mapOf(
                    "temp" to "Temp", "temp_chip" to "Chip Temp", "temp_board" to "Board Temp",
                    "temp_inlet" to "Inlet", "temp_outlet" to "Outlet",
                    "chip_temp_min" to "Chip Min", "chip_temp_max" to "Chip Max", "chip_temp_avg" to "Chip Avg",
                )
                for ((k, value) in tempFields) {
                    if (value != null) {
                        // Falls back to the raw key if no label is mapped.
                        val label = tempLabels[k] ?: k
                        // The padding aligns values into one column, e.g. "Inlet:" is padded to 14
                        // characters.
                        sb += "    ${"$label:".padEnd(14)}${fmtTemp(value, tempWarn)}"
                    }
                }

                hb.hwErrors?.let  { sb += "    HW Errors:    $it" }
                hb.chipStatus?.let { sb += "    Chip Status:  $it" }
                hb.serial?.let    { sb += "    Serial:       $it" }
            }
        } else {
            sb += "  No hashboard data available"
        }

        // Pools
        val pools = data.pools
        sb += section("POOL CONFIGURATION")
        if (!pools.isNullOrEmpty()) {
            for ((i, pool) in pools.withIndex()) {
                sb += ""
                sb += "  --- Pool ${i + 1} ---"
                val url = pool.url.ifEmpty { "N/A" }
                sb += "    URL:          $url"
                val user = pool.user.ifEmpty { "N/A" }
                sb += "    Worker:       $user"
                pool.status?.let  { sb += "    Status:       $it" }
                pool.enabled?.let { sb += "    Enabled:      $it" }
            }
        } else {
            sb += "  No pool data available"
        }

        // Active errors
        val activeErrors = data.activeErrors
        val errorCodes   = data.errorCodes
        // Structured errors win. The bare errorCodes list is used only when activeErrors is null
        // or empty, and with neither present the section is omitted.
        if (!activeErrors.isNullOrEmpty()) {
            sb += section("ACTIVE ERRORS")
            for (err in activeErrors) {
                err.message?.let { sb += "  $it" }
                val codes = err.codes
                if (!codes.isNullOrEmpty()) {
                    sb += "    Codes: ${codes.joinToString(", ")}"
                }
            }
        } else if (!errorCodes.isNullOrEmpty()) {
            sb += section("ACTIVE ERRORS")
            for (code in errorCodes) {
                sb += "  $code"
            }
        }

        // PSU
        if (fw == "whatsminer" &&
            (data.psuPowerIn != null || data.psuVoltageIn != null || data.psuFanSpeed != null || data.psuTemp != null)
        ) {
            // Shown only for whatsminer, and only when at least one PSU reading exists; the model
            // alone does not open this section.
            sb += section("POWER SUPPLY")
            data.psuModel?.let { sb += "  Model:          $it" }
            data.psuPowerIn?.let { sb += "  Power In:       ${it.toLong()} W" }
            // The raw value is truncated to a whole number and printed with the mV unit.
            data.psuVoltageIn?.let { sb += "  Voltage In:     ${it.toLong()} mV" }
            data.psuFanSpeed?.let { sb += "  Fan Speed:      $it RPM" }
            data.psuTemp?.let { sb += "  Temperature:    ${fmtTemp(it, tempWarn)}" }
        }

        // Errors encountered during data collection
        if (data.errors.isNotEmpty()) {
            // data.errors holds per-call failures that were collected alongside the readings, so a
            // partial report still explains its gaps.
            sb += section("DATA COLLECTION NOTES")
            sb += "  Some API calls failed during data collection:"
            // Sorting by key makes the order of these lines the same from run to run.
            for ((key, err) in data.errors.toSortedMap()) {
                sb += "  $key: $err"
            }
        }

        // Footer
        sb += ""
        sb += SEP
        sb += "  END OF REPORT"
        sb += SEP

        // No trailing newline; the last line is the closing separator.
        return sb.joinToString("\n")
    }

    // ------------------------------------------------------------------
    // Helper functions
    // ------------------------------------------------------------------

    /** Format a value, or "N/A" if null. */
    private fun v(value: Any?): String = value?.toString() ?: "N/A"

    /** Format a hashrate nicely. */
    private fun fmtHashrate(value: Double?, unit: String): String {
        // The decimal separator in the "%.2f" and "%.0f" output follows the device's default
        // locale, because Kotlin's format uses Locale.getDefault().
        if (value == null) return "N/A"
        return when (unit) {
            "MH/s" -> when {
                // Scaling by input unit, e.g. 95,000,000 MH/s gives "95.00 TH/s", 2,500 MH/s gives
                // "2.50 GH/s" and 800 MH/s gives "800 MH/s".
                value >= 1_000_000 -> "${"%.2f".format(value / 1_000_000)} TH/s"
                value >= 1000      -> "${"%.2f".format(value / 1000)} GH/s"
                else               -> "${"%.0f".format(value)} MH/s"
            }
            "GH/s" -> when {
                // e.g. 110,000 GH/s gives "110.00 TH/s"; below 1000 the value stays in GH/s with
                // two decimals.
                value >= 1000 -> "${"%.2f".format(value / 1000)} TH/s"
                else          -> "${"%.2f".format(value)} GH/s"
            }
            else -> "$value $unit"
        }
    }

    /** Format seconds to human readable uptime. */
    private fun fmtUptime(secs: Long?): String {
        if (secs == null) return "N/A"
        // Seconds are split into whole days, hours and minutes; leftover seconds are dropped.
        val days    = secs / 86400
        val hours   = (secs % 86400) / 3600
        val minutes = (secs % 3600) / 60
        val parts = mutableListOf<String>()
        // Zero days or hours are left out, but minutes are always shown: 90061 gives "1d 1h 1m",
        // 86460 gives "1d 1m" and 59 gives "0m".
        if (days > 0)  parts += "${days}d"
        if (hours > 0) parts += "${hours}h"
        parts += "${minutes}m"
        return parts.joinToString(" ")
    }

    /** Format temperature with optional warning. */
    private fun fmtTemp(value: Double, tempWarn: Int = DEF_TEMP_WARN): String {
        // The comparison is strict, so with the default threshold 80.0 prints plain and 80.1 is
        // flagged.
        val warn = if (value > tempWarn) "  *** HIGH ***" else ""
        return "${"%.1f".format(value)} C$warn"
    }

    /** Generate a section separator. */
    private fun section(title: String): String = "\n$SEP\n  $title\n$SEP"

}
