package us.cylarex.plucker

import android.content.Context

import us.cylarex.plucker.model.HashboardData
import us.cylarex.plucker.model.MinerData

object MinerVerdict {
    fun evaluate(data: MinerData, ctx: Context): VerdictResult {
        val reasons = mutableListOf<String>()
        var verdict = Verdict.GOOD

        // ── Sleeping ─────────────────────────────────────────────────────────────────
        if (data.isSleeping) {
            // Any other setting evaluates the sleeping miner like an active one
            when (VerdictConfig.sleepingVerdict(ctx)) {
                "warn" -> return VerdictResult(Verdict.WARN, listOf("Miner is sleeping"))
                "skip" -> return VerdictResult(Verdict.SLEEPING, emptyList())
            }
        }

        // ── Load config ──────────────────────────────────────────────────────────────
        val deadFanVerdict = VerdictConfig.deadFanVerdict(ctx)
        val chipTempWarn = VerdictConfig.chipTempWarn(ctx)
        val hashratePctWarn = VerdictConfig.hashratePctWarn(ctx)
        val deadBoardsPull = VerdictConfig.deadBoardsPull(ctx)

        // ── Check fans ───────────────────────────────────────────────────────────────
        checkFans(data, reasons)

        // ── Check hashboards ─────────────────────────────────────────────────────────
        val deadBoardCount = countDeadBoards(data)
        val totalBoards = data.hashboards?.size ?: 0
        if (totalBoards > 0) {
            if (deadBoardCount >= totalBoards && totalBoards > 0) {
                reasons.add("All $totalBoards hashboards dead")
            } else if (deadBoardCount > 0) {
                reasons.add("$deadBoardCount of $totalBoards hashboard${if (deadBoardCount > 1) "s" else ""} dead")
            }
        }

        // ── Check hashrate ───────────────────────────────────────────────────────────
        val totalHr = getBestHashrateGhs(data)
        if (totalHr != null && totalHr == 0.0) {
            // When a hashboard reason exists, no zero-hashrate reason is added, so the verdict
            // then rests on the board rules below.
            if (reasons.none { it.contains("hashboard") }) {
                reasons.add("Zero total hashrate")
            }
        }

        val targetHr = getTargetHashrateGhs(data)
        // Zero hashrate is already reported above, so it is not also reported as a percentage.
        // Truncates: 94,900 of 100,000 GH/s gives 94%.
        if (targetHr != null && targetHr > 0 && totalHr != null && totalHr > 0) {
            val pct = (totalHr / targetHr * 100).toInt()
            if (pct < hashratePctWarn) {
                reasons.add("Hashrate at $pct% of target")
            }
        }

        // ── Check chip temp ──────────────────────────────────────────────────────────
        val maxChipTemp = getMaxChipTemp(data)
        if (maxChipTemp != null && maxChipTemp >= chipTempWarn) {
            reasons.add("Chip temp ${"%.0f".format(maxChipTemp)}°C — check airflow")
        }

        // ── Determine final verdict ──────────────────────────────────────────────────
        if (reasons.isNotEmpty()) {
            // Determine if it's WARN or PULL
            val isPull = reasons.any { reason ->
                // All hashboards dead, or zero total hashrate
                when {
                    // The PULL rules match on message text, so rewording any reason above changes
                    // which verdict it triggers.
                    reason.startsWith("All ") && reason.contains("hashboard") -> true
                    reason == "Zero total hashrate" -> true
                    // Dead fan(s) when configured to pull
                    reason.startsWith("Dead fan:") && deadFanVerdict == "pull" -> true
                    // Multiple dead boards when >= deadBoardsPull
                    reason.contains("hashboard") && !reason.startsWith("All ") && deadBoardCount >= deadBoardsPull -> true
                    else -> false
                }
            }
            verdict = if (isPull) Verdict.PULL else Verdict.WARN
        }

        // GOOD is only returned with an empty reason list.
        return VerdictResult(verdict, reasons)
    }

    private fun checkFans(data: MinerData, reasons: MutableList<String>) {
        // Check fans array
        data.fans?.forEach { fan ->
            if (fan.rpm == 0) {
                // The label prefers position, then index, then a placeholder. Fans with null rpm
                // are never reported.
                val label = fan.position ?: fan.index?.let { "Fan $it" } ?: "Fan ?"
                reasons.add("Dead fan: $label at 0 RPM")
            }
        }

        // Check fan_in / fan_out
        if (data.fanIn != null && data.fanIn == 0) {
            reasons.add("Dead fan: Fan In at 0 RPM")
        }
        if (data.fanOut != null && data.fanOut == 0) {
            reasons.add("Dead fan: Fan Out at 0 RPM")
        }
    }

    /**
     * Null chips or enabled never mark a board dead. Only an explicit 0 or false does.
     */
    private fun countDeadBoards(data: MinerData): Int {
        val boards = data.hashboards ?: return 0
        return boards.count { board ->
            // Board is dead if chips is 0, enabled is false, or hashrate is zero
            board.chips == 0 ||
                board.enabled == false ||
                isBoardHashrateZero(board)
        }
    }

    private fun isBoardHashrateZero(board: HashboardData): Boolean {
        val rates = listOfNotNull(
            board.hashrateGhs5s, board.hashrateGhsAvg,
            board.hashrateMhs5s, board.hashrateMhsAvg
        )
        // A board with no hashrate readings at all does not count as zero.
        return rates.isNotEmpty() && rates.all { it == 0.0 }
    }

    /**
     * The first non-null field wins even when it is 0.0. MH/s fields are scaled, so 95,000,000
     * MH/s becomes 95,000 GH/s.
     */
    private fun getBestHashrateGhs(data: MinerData): Double? {
        // Prefer GH/s fields, then MH/s fields converted to GH/s
        return data.hashrateGhs5s
            ?: data.hashrateGhs15s
            ?: data.hashrateGhs1m
            ?: data.hashrateGhsAvg
            ?: data.hashrateGhs15m
            ?: data.hashrateGhs1h
            ?: data.hashrateGhs24h
            ?: data.hashrateMhs5s?.div(1000.0)
            ?: data.hashrateMhsAvg?.div(1000.0)
            ?: data.hashrateMhs1m?.div(1000.0)
            ?: data.hashrateMhs15m?.div(1000.0)
    }

    private fun getTargetHashrateGhs(data: MinerData): Double? {
        // targetHashrate is taken as already being in GH/s.
        return data.targetHashrateGhs
            ?: data.targetHashrate
            ?: data.targetHashrateMhs?.div(1000.0)
    }

    /**
     * Miner-level and per-board maxima are pooled. Null means no readings, so the temperature
     * check is skipped.
     */
    private fun getMaxChipTemp(data: MinerData): Double? {
        val temps = mutableListOf<Double>()
        data.chipTempMax?.let { temps.add(it) }
        data.hashboards?.forEach { board ->
            board.chipTempMax?.let { temps.add(it) }
        }
        return temps.maxOrNull()
    }
}
