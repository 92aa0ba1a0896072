package com.talvitia.desktop.session

import com.talvitia.desktop.log.LogLibrarySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class LaunchCollectHandler(private val controller: DiagnosticController) : FlowCollector<LogLibrarySnapshot> {
    override suspend fun emit(value: LogLibrarySnapshot) {
        handleResult(value)
    }

    // Once the library is ready, publishes the resolved path of the selected log (or null if it is gone).
    internal fun handleResult(snapshot: LogLibrarySnapshot) {
        val selectedId = controller.selectedLogId
        // With no selection, or a snapshot not yet ready, progress keeps its old value; a ready
        // snapshot lacking the id sets null.
        if (selectedId != null) {
            if (snapshot.ready) controller.progress.value = snapshot.logs.firstOrNull { it.id == selectedId }?.let { entry -> controller.adapter.paths.resolve(entry.relativePath).toString() }
        }
    }
}
