/*
 * Picks one of two internal protocol variants for diagnostic traffic.
 */
package com.talvitia.desktop.diagnostics

internal enum class ProtocolMode {
    DEFAULT,
    /** KWP2000. */
    KWP,
}
