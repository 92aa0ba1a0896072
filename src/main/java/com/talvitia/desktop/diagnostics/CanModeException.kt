/*
 * An IllegalStateException raised while the adapter runs in VW TP2.0 CAN mode.
 */
package com.talvitia.desktop.diagnostics

class CanModeException : IllegalStateException("Adapter is in CAN mode (VW TP2.0); OBD-II requests wait")
