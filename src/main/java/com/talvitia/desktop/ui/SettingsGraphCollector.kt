/*
 * Writes each non-null graph preferences value a flow emits into the settings store, replacing
 * only the graph field and ignoring null emissions.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.settings.GraphPreferences
import com.talvitia.desktop.settings.SettingsStore
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsGraphCollector(
    private val store: SettingsStore
) : FlowCollector<GraphPreferences?> {
    override suspend fun emit(value: GraphPreferences?) {
        if (value != null) store.update { settings -> settings.copy(graph = value) }
    }
}
