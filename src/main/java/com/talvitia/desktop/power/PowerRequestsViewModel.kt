/*
 * Keeps the power-requests screen state in a StateFlow and refreshes it from the source's list
 * call. loadRequests marks the state as loading, then maps the outcome to a new state. Ok gives
 * the requests sorted highest id first, SignedOut gives an empty signed-out state, and the failure
 * cases set a localized error. findRequestId lists separately and leaves the state untouched,
 * while reset restores the defaults.
 */
package com.talvitia.desktop.power

import com.talvitia.desktop.locale.localize
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PowerRequestsViewModel(
    private val source: FileUploader,
) {
    private val mutableState = MutableStateFlow(PowerRequestsState())
    val state: StateFlow<PowerRequestsState> = mutableState.asStateFlow()

    suspend fun loadRequests() {
        mutableState.update { it.copy(loading = true) }
        // Ok and SignedOut build a fresh state, so any earlier error is cleared, while the failure
        // branches copy the current value and keep previously loaded requests visible.
        val next = when (val outcome = source.list()) {
            is Outcome.Ok -> PowerRequestsState(
                requests = outcome.value.sortedWith(DescendingIdComparator()),
                loaded = true,
                loading = false,
            )

            Outcome.SignedOut -> PowerRequestsState(signedOut = true, loading = false)

            Outcome.AccountUnavailable -> mutableState.value.copy(
                loading = false,
                error = localize("Нет связи с сервером аккаунтов", "No connection to the account server"),
            )

            Outcome.NetworkError -> mutableState.value.copy(
                loading = false,
                error = localize("Нет связи с сервером графиков", "No connection to the graph server"),
            )

            is Outcome.Refused -> mutableState.value.copy(
                loading = false,
                error = if (outcome.status == 429) {
                    // Only status 429 gets the busy message; any other status shows the outcome's
                    // code.
                    localize(
                        "Сервер занят, обновим чуть позже",
                        "The server is busy; we will refresh a bit later",
                    )
                } else {
                    localize(
                        "Сервер отказал: ${outcome.code}",
                        "The server refused: ${outcome.code}",
                    )
                },
            )
        }
        mutableState.value = next
    }

    fun reset() {
        mutableState.value = PowerRequestsState()
    }

    /** Highest matching request id for the label that is not already resolved, or null. */
    suspend fun findRequestId(carLabel: String, resolvedRequestIds: Set<Int>): Int? {
        val label = carLabel.trim()
        if (label.isEmpty()) return null
        val outcome = source.list()
        val requests = (outcome as? Outcome.Ok)?.value ?: return null
        // Example: requests 3, 7 and 9 all labelled " Van ", with 9 already resolved, and the
        // label "van" give 7; no match gives null.
        return requests
            .filter { it.requestId !in resolvedRequestIds }
            .filter { it.carLabel.trim().equals(label, ignoreCase = true) }
            .maxOfOrNull { it.requestId }
    }
}
