/*
 * Throughput figures of a TP2.0 scan, carried in its snapshot.
 */
package com.talvitia.desktop.session

data class Tp20Rate(
    val cyclesPerSecond: Double,
    val readsPerCycle: Int,
    val msPerGroup: Double,
)
