/*
 * Turns a recorded list of power samples into a run summary and a list of pass, warn and note
 * checks for one acceleration run. `runChecks` calls `summarize` first. It then cuts the samples
 * at the highest-rpm sample and passes only that prefix to the gear and throttle checks. The
 * start, max-rpm and connection checks use the summary or the full list. Callers pass the finished
 * check list to `noWarnings` or `warningText`.
 */
package com.talvitia.desktop.power

import com.talvitia.desktop.locale.localize
import kotlin.math.abs

object AccelerationAnalyzer {
    fun summarize(samples: List<PowerSample>): PowerRunSummary {
        // Start rpm and speed come from the first sample that has both, so they describe the same
        // moment; only if no such sample exists does each fall back to its own first non-null
        // value.
        val firstRpmSpeed = samples.firstOrNull { it.rpm != null && it.speed != null }
        return PowerRunSummary(
            rows = samples.size,
            durationSeconds = samples.lastOrNull()?.time ?: 0.0,
            startRpm = firstRpmSpeed?.rpm ?: samples.firstNotNullOfOrNull { it.rpm },
            maxRpm = samples.mapNotNull { it.rpm }.maxOrNull(),
            startSpeed = firstRpmSpeed?.speed ?: samples.firstNotNullOfOrNull { it.speed },
            maxSpeed = samples.mapNotNull { it.speed }.maxOrNull(),
        )
    }

    fun runChecks(samples: List<PowerSample>, connectionLost: Boolean): List<PowerCheck> {
        val summary = summarize(samples)
        // Index of the highest rpm; `maxByOrNull` keeps the earliest index on ties. It is null
        // when no sample has rpm, which leaves `gearStable` empty, so both the gear and throttle
        // checks warn.
        val peak = samples.indices
            .filter { samples[it].rpm != null }
            .maxByOrNull { samples[it].rpm!! }
        // Only the part of the run up to the rpm peak is checked for gear and throttle
        val gearStable = peak?.let { samples.subList(0, it + 1) }.orEmpty()
        // The result always holds six checks in this fixed order.
        return buildList {
            add(checkStart(summary))
            add(checkGear(gearStable))
            add(checkThrottle(gearStable))
            add(
                if ((summary.maxRpm ?: 0.0) >= 4000.0) {
                    PowerCheck(CheckLevel.OK, localize("Разгон дошёл до высоких оборотов", "The acceleration reached high engine speed"))
                } else {
                    PowerCheck(
                        CheckLevel.WARN,
                        localize(
                            "Разгон закончился рано: максимум ${(summary.maxRpm?.toInt() ?: 0)} об/мин",
                            "The acceleration ended early: maximum ${(summary.maxRpm?.toInt() ?: 0)} rpm",
                        ),
                    )
                },
            )
            add(checkConnection(samples, connectionLost))
            add(
                PowerCheck(
                    CheckLevel.NOTE,
                    localize(
                        "Уклон компьютер не измеряет — замер должен быть на ровной дороге",
                        "The computer does not measure the slope — the run must be on a flat road",
                    ),
                ),
            )
        }
    }

    fun noWarnings(checks: List<PowerCheck>): Boolean = checks.none { it.level == CheckLevel.WARN }

    /** The texts of the WARN checks, one per line. */
    fun warningText(checks: List<PowerCheck>): String =
        checks.filter { it.level == CheckLevel.WARN }.joinToString("\n") { it.text }

    private fun checkStart(summary: PowerRunSummary): PowerCheck {
        val ok = Thresholds.isRpmInRange(summary.startRpm) && Thresholds.isSpeedAtLeast35(summary.startSpeed)
        return if (ok) {
            PowerCheck(CheckLevel.OK, localize("Старт при 1000–2000 об/мин и скорости от 35 км/ч", "Start at 1000–2000 rpm and a speed from 35 km/h"))
        } else {
            PowerCheck(
                CheckLevel.WARN,
                localize(
                    "Старт вне условий: ${summary.startRpm?.toInt() ?: "—"} об/мин, ",
                    "Start outside the conditions: ${summary.startRpm?.toInt() ?: "—"} rpm, ",
                ) + localize(
                    "${summary.startSpeed?.toInt() ?: "—"} км/ч (нужно 1000–2000 об/мин и от 35 км/ч)",
                    "${summary.startSpeed?.toInt() ?: "—"} km/h (needs 1000–2000 rpm and from 35 km/h)",
                ),
            )
        }
    }

    private fun checkGear(samples: List<PowerSample>): PowerCheck {
        val ratios = samples.mapNotNull { row ->
            val rpm = row.rpm
            val speed = row.speed
            // Within one gear, rpm divided by speed stays roughly constant, e.g. 3000 rpm at 60
            // km/h gives 50. Samples under 20 km/h yield no ratio.
            if (rpm != null && speed != null && speed >= 20.0) rpm / speed else null
        }
        // Fewer than five usable ratios gives a warning rather than a verdict.
        if (ratios.size < 5) {
            return PowerCheck(
                CheckLevel.WARN,
                localize("Не удалось проверить передачу: мало данных скорости", "Could not check the gear: too little speed data"),
            )
        }
        val sorted = ratios.sorted()
        // For an even count this takes the upper of the two middle values.
        val median = sorted[sorted.size / 2]
        // The gear counts as steady when at least 90% of ratios lie within 8% of the median, e.g.
        // a median of 50 accepts 46 to 54.
        val steady = ratios.count { abs(it - median) <= median * 0.08 }.toDouble() / ratios.size >= 0.9
        return if (steady) {
            PowerCheck(CheckLevel.OK, localize("Передача не менялась всю запись", "The gear did not change during the recording"))
        } else {
            PowerCheck(CheckLevel.WARN, localize("Похоже, передача менялась во время разгона", "The gear seems to have changed during the acceleration"))
        }
    }

    private fun checkThrottle(samples: List<PowerSample>): PowerCheck {
        val rpms = samples.mapNotNull { it.rpm }
        var dropped = false
        var hi = Double.NEGATIVE_INFINITY
        for (value in rpms) {
            // A dip is any rpm more than 150 below the highest value seen so far, e.g. after 3000,
            // a reading of 2840 flags a dip but 2860 does not.
            if (value < hi - 150.0) dropped = true
            if (value > hi) hi = value
        }
        // An empty sample list warns even though no dip was found.
        return if (samples.isNotEmpty() && !dropped) {
            PowerCheck(CheckLevel.OK, localize("Обороты росли без провалов — газ был в полу", "Engine speed rose without dips — the throttle was floored"))
        } else {
            PowerCheck(CheckLevel.WARN, localize("Обороты проседали — педаль могла быть отпущена", "Engine speed dipped — the pedal may have been released"))
        }
    }

    private fun checkConnection(samples: List<PowerSample>, connectionLost: Boolean): PowerCheck {
        // Time differences between neighbouring samples. With fewer than two samples there are
        // none and the max gap is 0.0.
        val gaps = samples.zipWithNext { a, b -> b.time - a.time }
        val maxGap = gaps.maxOrNull() ?: 0.0
        // The first matching case wins, so a lost connection is reported ahead of the row count,
        // and the row count ahead of gaps.
        return when {
            connectionLost -> PowerCheck(CheckLevel.WARN, localize("Связь с автомобилем прервалась во время записи", "The vehicle connection was interrupted during the recording"))
            samples.size < 30 -> PowerCheck(CheckLevel.WARN, localize("Мало данных: ${samples.size} строк, нужно от 30", "Too little data: ${samples.size} rows, at least 30 needed"))
            maxGap > 0.5 -> PowerCheck(
                CheckLevel.WARN,
                localize(
                    "Были пропуски связи до ${"%.1f".format(maxGap)} с",
                    "There were connection gaps up to ${"%.1f".format(maxGap)} s",
                ),
            )
            else -> PowerCheck(CheckLevel.OK, localize("Данных достаточно: без пропусков связи", "Enough data: no connection gaps"))
        }
    }
}
