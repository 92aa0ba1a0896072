package com.talvitia.desktop.diagnostics

/**
 * Reply to a batch of standard PID requests: [values] holds the payload per
 * PID, [negatives] the negative-response code per PID.
 */
data class PidReply(
    val values: Map<Int, ByteArray>,
    val negatives: Map<Int, Int> = emptyMap()
) {
    /**
     * Reports StandardPidReply, and ByteArray values print as references, not contents.
     */
    override fun toString(): String = "StandardPidReply(values=$values, negatives=$negatives)"
}
