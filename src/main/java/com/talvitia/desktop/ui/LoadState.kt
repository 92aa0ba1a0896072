/*
 * Sealed states for the analysis list: signed out, loading, loaded with summaries, or failed with
 * a message.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.dtc.DtcAnalysisSummary

internal sealed interface LoadState {
    data object SignedOut : LoadState
    data object Loading : LoadState
    data class Loaded(val analyses: List<DtcAnalysisSummary>) : LoadState
    data class Failed(val message: String) : LoadState
}
