/*
 * Wraps one report load as a suspend block taking a CoroutineScope, so it can be handed to a
 * coroutine launcher.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.dtc.DtcAnalysisRepository
import kotlinx.coroutines.CoroutineScope

internal class RefreshStateLambda(
    private val repository: DtcAnalysisRepository,
    private val index: Int,
    private val state: MutableState<UiState>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument goes unused; loadReport gets the repository, index and state fixed at
     * construction.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadReport(repository = repository, index = index, state = state)
    }
}
