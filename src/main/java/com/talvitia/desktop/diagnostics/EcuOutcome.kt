/*
 * Lists the possible results of one ECU query, READ through NOT_CHECKED.
 */
package com.talvitia.desktop.diagnostics

enum class EcuOutcome {
    READ,
    UNSUPPORTED,
    CONDITIONS_NOT_CORRECT,
    NEGATIVE_RESPONSE,
    MALFORMED_RESPONSE,
    NO_RESPONSE,
    PENDING_TIMEOUT,
    NOT_CHECKED,
}
