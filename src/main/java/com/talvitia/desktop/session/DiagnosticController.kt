package com.talvitia.desktop.session

import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.power.PowerStore
import kotlinx.coroutines.flow.MutableStateFlow

class DiagnosticController(val logLibrary: LogLibrary, store: PowerStore) {
    val connectionState = MutableStateFlow(ConnectionState.Disconnected)
    val powerRun = PowerRunRecorder(logLibrary, store)
    fun onPowerChanged(enabled: Boolean) {
        if (enabled) powerRun.start(simulation = true, vin = "", calibrationIds = "") else powerRun.stop()
    }
}
