/*
 * Outcomes that a single live PID request can end in.
 */
package com.talvitia.desktop.diagnostics

enum class LivePidState { VALUE, NEGATIVE, NO_ECU_RESPONSE, TX_INDICATION_ONLY, STARTED_NO_COMPLETE, INVALID_RESPONSE }
