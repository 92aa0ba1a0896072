/*
 * Screen states: loading, loaded with an analysis detail, or failed with a message.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.dtc.DtcAnalysisDetail

internal sealed interface UiState {
    data object Loading : UiState
    data class Loaded(val detail: DtcAnalysisDetail) : UiState
    data class Failed(val message: String) : UiState
}
