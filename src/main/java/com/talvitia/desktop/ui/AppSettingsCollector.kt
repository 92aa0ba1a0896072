/*
 * Collects pairs of adapter id and optional adapter name and writes each one into the stored
 * settings as the preferred adapter, copying every other setting unchanged.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.settings.AppSettings
import com.talvitia.desktop.settings.SettingsStore
import kotlinx.coroutines.flow.FlowCollector

internal class AppSettingsCollector(private val store: SettingsStore) : FlowCollector<Pair<String, String?>> {
    override suspend fun emit(value: Pair<String, String?>) {
        store.update { settings: AppSettings ->
            settings.copy(preferredAdapterId = value.first, preferredAdapterName = value.second)
        }
    }
}
