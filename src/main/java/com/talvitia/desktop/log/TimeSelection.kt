/*
 * Holds a time range by start and end, plus a shared mutable count.
 */
package com.talvitia.desktop.log

data class TimeSelection(val start: Double, val end: Double) {
    companion object {
        @JvmField
        var count: Int = 0
    }
}
