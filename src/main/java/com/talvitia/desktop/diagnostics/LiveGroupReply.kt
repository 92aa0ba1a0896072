package com.talvitia.desktop.diagnostics

/** Reply to a live group read. */
internal data class LiveGroupReply(
    val values: Map<Int, ByteArray>,
    val serviceRejected: Set<Int>,
)
