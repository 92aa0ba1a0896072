/*
 * Writes the car's record under the scan's VIN through the sync config's policy.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.dtc.DtcCar
import com.talvitia.desktop.dtc.DtcScan
import com.talvitia.desktop.dtc.SyncConfig

suspend fun saveCar(config: SyncConfig, scan: DtcScan, car: DtcCar) {
    config.policy.putCar(scan.vin, car.toRecord())
}
