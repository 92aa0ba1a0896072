/*
 * One bus protocol: numeric id, baud rate, flag words, CAN addressing width and serial init.
 */
package com.talvitia.desktop.diagnostics

data class ProtocolSpec(
    val id: Int,
    val name: String,
    val baud: Int,
    val connectFlags: Int,
    val txFlags: Int,
    val isCan: Boolean,
    val is29bit: Boolean = false,
    val serialInit: InitMode = InitMode.None,
)
