package com.talvitia.desktop.cache2

/** A saved probe together with the selected group ids and their labels. */
data class Tp20Memory(
    val probe: Tp20ProbeData,
    val selected: List<Int>,
    val labels: Map<String, String>,
)
