/*
 * Holds live PID values, the probe's reply and which ECUs answered.
 */
package com.talvitia.desktop.diagnostics

internal data class LiveAvailability(
    val values: Map<Int, ByteArray>,
    private val probePid: Int,
    val probeReply: LivePidReply,
    val respondingEcus: Set<Int>,
)
