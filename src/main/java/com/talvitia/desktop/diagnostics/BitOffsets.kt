/*
 * Seven bit positions spaced 32 apart, from 0 through 192.
 */
package com.talvitia.desktop.diagnostics

val offsets: List<Int> = listOf(0, 32, 64, 96, 128, 160, 192)
