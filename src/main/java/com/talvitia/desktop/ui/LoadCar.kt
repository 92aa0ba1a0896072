package com.talvitia.desktop.ui

import com.talvitia.desktop.dtc.CarCache
import com.talvitia.desktop.dtc.DtcScan
import com.talvitia.desktop.dtc.SyncConfig

/** Looks up the car stored for the scan's VIN. */
private suspend fun loadCar(config: SyncConfig, scan: DtcScan): CarCache.Car = config.policy.getCar(scan.vin)
