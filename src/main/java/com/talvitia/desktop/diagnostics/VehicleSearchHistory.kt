/*
 * An immutable record of search signals beyond a baseline, plus the state of a full search. Each
 * method returns a changed copy.
 */
package com.talvitia.desktop.diagnostics

data class VehicleSearchHistory(
    val baselineSignals: Set<String>,
    val additionalSignals: Set<String> = emptySet(),
    val fullSearchState: DiscoveryState? = DiscoveryState.IDLE,
) {
    fun withSignals(signals: Collection<String>): VehicleSearchHistory {
        // Unknown and baseline signals are dropped, and the set union removes duplicates.
        val knownSignals = signals
            .filter { SignalLookup.isKnownSignal(it) }
            .filterNot(baselineSignals::contains)

        return copy(additionalSignals = additionalSignals + knownSignals)
    }

    fun interruptIfRunning(): VehicleSearchHistory {
        // Only RUNNING becomes INTERRUPTED. Any other state, including null, returns this
        // unchanged.
        return if (fullSearchState == DiscoveryState.RUNNING) {
            copy(fullSearchState = DiscoveryState.INTERRUPTED)
        } else {
            this
        }
    }
}
