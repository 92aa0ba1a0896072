package com.talvitia.desktop.ui

/** Phase of the parameter search, as the chip and the search dialog show it. */
enum class SearchPhase { SEARCHING, AUDIT, PAUSED_LINK, PAUSED_CSV, INTERRUPTED, CAN_FIND_MORE, DONE }

/**
 * Summary of the parameter search ([buildState]): the phase, the parameters found (standard and
 * non-standard, [total] both), the chip's label and value, the overall fraction and the stages.
 */
data class SearchProgress(
    val phase: SearchPhase,
    val found: Int,
    val nonStandard: Int,
    val total: Int,
    val showFamily: Boolean,
    val chipLabel: String?,
    val chipValue: String?,
    val fraction: Float?,
    val stages: List<SearchStage>,
) {
    /** A standard or brand pass is asking the ECUs. */
    val isScanning: Boolean get() = phase == SearchPhase.SEARCHING

    /** A pass is working: a search or the background verification. */
    val isActive: Boolean get() = phase == SearchPhase.SEARCHING || phase == SearchPhase.AUDIT
}
