/*
 * Lists the five outcomes that a calibration read can be classified into.
 */
package com.talvitia.desktop.diagnostics

enum class CalibrationStatus { POSITIVE, NO_RESPONSE, STARTED_NO_COMPLETE, NEGATIVE, INVALID_PAYLOAD }
