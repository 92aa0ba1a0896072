package com.talvitia.desktop.session

import com.talvitia.desktop.cache2.Tp20ProbeData

/** Состояние TP2.0 scan, видимое UI. */
data class Tp20Snapshot(
    val phase: Tp20Phase = Tp20Phase.IDLE,
    val checked: Int = 0,
    val total: Int = 255,
    val found: Int = 0,
    val data: Tp20ProbeData? = null,
    val fromMemory: Boolean = false,
    /** Необязательное сообщение. */
    val notice: String? = null,
    val rate: Tp20Rate? = null,
) {
    /**
     * False when data is null or has no groups, so an empty probe counts as no data.
     */
    val hasData: Boolean get() = data?.groups?.isNotEmpty() == true

    /** A finished scan that found groups: the TP2.0 source can be used. */
    val running: Boolean get() = phase == Tp20Phase.DONE && hasData
}
