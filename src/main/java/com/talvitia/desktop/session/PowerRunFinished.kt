/*
 * The result of an ended power run: its summary, checks, interruption flag and any error message,
 * with samples held privately.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.power.PowerCheck
import com.talvitia.desktop.power.PowerRunSummary
import com.talvitia.desktop.power.PowerSample

data class PowerRunFinished(
    val logId: String?,
    val fileName: String,
    val simulation: Boolean,
    private val samples: List<PowerSample>,
    val summary: PowerRunSummary,
    val checks: List<PowerCheck>,
    val interrupted: Boolean,
    val error: String?
)
