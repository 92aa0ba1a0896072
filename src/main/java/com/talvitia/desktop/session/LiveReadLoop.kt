/*
 * Each tick stores the simulator context's snapshot in the controller, feeds its rpm and speed to
 * the power run, then updates the voltage.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.bridge.DemoDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes the scan result and the voltage every 100 ms while the scope is active.
internal class LiveReadLoop(private val controller: DiagnosticController, private val device: DemoDevice) {
    suspend fun invokeWith(scope: CoroutineScope) {
        while (scope.isActive) {
            controller.simulatorSnapshot.value = controller.simContext.snapshot()
            // Reads back the value just assigned, so the power run records that same snapshot.
            controller.simulatorSnapshot.value.let { controller.powerRun.record(it.rpm, it.speed) }
            // Voltage becomes null, not a device reading, while the simulator context reports it
            // unavailable.
            controller.voltage.value = if (controller.simContext.isVoltageUnavailable()) null else device.readVoltage()
            delay(100)
        }
    }
}
