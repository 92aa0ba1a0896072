/*
 * Names the three kinds of diagnostic information that a read can cover.
 */
package com.talvitia.desktop.diagnostics

enum class DiagnosticInfoType { VEHICLE_INFO, FREEZE_FRAME, SELF_TESTS }
