package com.talvitia.desktop.diagnostics

class DiagnosticSession(
    private val channel: DeviceChannel,
    private val log: (String) -> Unit,
    private val debug: (String) -> Unit = {},
) {
    // The ISO-TP layer shares this session's channel and log callbacks.
    private val isoTp = IsoTpLayer(channel, log, debug)
}
