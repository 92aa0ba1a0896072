/*
 * Summarizes one DTC-mode read across ECUs. It reports the read as answered when the read is
 * either fully silent or all unsupported.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.EcuOutcome
import com.talvitia.desktop.diagnostics.PermanentDtcEcuStatus

data class DtcModeReadStatus(
    val ecuResponses: Int,
    val codeCount: Int,
    val ecuStatuses: Map<Int, PermanentDtcEcuStatus>,
    val silentUnsupportedEcus: Set<Int>,
    val countMismatchEcus: Set<Int>
) {
    private fun isEcuQuiet(ecuId: Int, status: PermanentDtcEcuStatus): Boolean =
        status.isReadOrUnsupported || ecuId in silentUnsupportedEcus

    /**
     * This needs at least one response, every ECU quiet and no count mismatches; an empty status
     * map passes the all check.
     */
    val isFullySilent: Boolean get() = ecuResponses > 0 && ecuStatuses.all { (id, s) -> isEcuQuiet(id, s) } && countMismatchEcus.isEmpty()
    val isAllUnsupported: Boolean get() = ecuResponses == 0 && ecuStatuses.isNotEmpty() && ecuStatuses.all { (id, s) -> s.outcome == EcuOutcome.UNSUPPORTED || id in silentUnsupportedEcus }
    val isAnswered: Boolean get() = isFullySilent || isAllUnsupported
}
