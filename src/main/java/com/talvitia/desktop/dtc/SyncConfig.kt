package com.talvitia.desktop.dtc

/**
 * The DTC services the DTC tab hands to its report form, list and viewer: the analysis
 * repository and the VIN → car cache.
 */
class SyncConfig(
    val repository: DtcAnalysisRepository,
    val policy: CarCache,
)
