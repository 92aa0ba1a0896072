/*
 * Ends a multi-DID read can reach: values by DID plus unparsed bytes, a negative code, or a
 * timeout. Only codes 13 and 14 are retryable.
 */
package com.talvitia.desktop.diagnostics

sealed interface ResponseOutcome {
    data class Values(
        val data: Map<Int, ByteArray>,
        val unparsed: ByteArray = ByteArray(0),
    ) : ResponseOutcome

    data class Negative(val code: Int) : ResponseOutcome {
        val isRetryable: Boolean get() = code in setOf(0x13, 0x14)
    }

    data object Timeout : ResponseOutcome
    data object PendingLimit : ResponseOutcome
}
