/*
 * Holds one live PID reply. Unless a state is passed in, the state comes from which field is set:
 * data gives VALUE even if nrc is also set, then nrc gives NEGATIVE.
 */
package com.talvitia.desktop.diagnostics

data class LivePidReply(
    val data: ByteArray?,
    val ecu: Int?,
    val addressing: Addressing,
    val nrc: Int? = null,
    private val state: LivePidState = when {
        data != null -> LivePidState.VALUE
        nrc != null -> LivePidState.NEGATIVE
        else -> LivePidState.NO_ECU_RESPONSE
    },
    val respondingEcus: Set<Int> = emptySet(),
) {
    val isServiceNotSupported: Boolean
        get() = data == null && nrc == 0x11

    // The default state never yields TX_INDICATION_ONLY, so that case counts only when a caller
    // passes it explicitly.
    val isPhysicalNoResponse: Boolean
        get() = addressing == Addressing.PHYSICAL &&
            (state == LivePidState.NO_ECU_RESPONSE || state == LivePidState.TX_INDICATION_ONLY)
}
