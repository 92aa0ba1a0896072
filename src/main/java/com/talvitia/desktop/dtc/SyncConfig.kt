package com.talvitia.desktop.dtc

/**
 * Two [DtcSource]s, the [DtcOptions] and a suspend callback; the second
 * source and the callback have defaults.
 */
class SyncConfig(
    val primary: DtcSource,
    val secondary: DtcSource = DefaultDtcSource(),
    val options: DtcOptions,
    val onChange: suspend () -> Unit = {},
)
