package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.dtc.DtcCar
import com.talvitia.desktop.dtc.DtcScan
import com.talvitia.desktop.dtc.SyncConfig

/** Persists the car held in the state. */
private suspend fun saveStateCar(config: SyncConfig, scan: DtcScan, car: MutableState<DtcCar>) {
    // Reads the state's value at call time, so later edits to the state are not saved until this
    // runs again.
    config.policy.putCar(scan.vin, car.value.toRecord())
}
