package com.talvitia.desktop.diagnostics

/**
 * Result of reading one [EnhancedDid].
 *
 * @property did the DID that was read.
 * @property level how the ECU responded.
 * @property label optional label.
 * @property payload raw data bytes, if any.
 */
class ObdFrame(
    val did: EnhancedDid,
    val level: ProbeStatus,
    val label: String? = null,
    val payload: ByteArray? = null,
)
