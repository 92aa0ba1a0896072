package com.talvitia.desktop.log

/** Metadata about a tick on the time axis. */
data class TimeTick(val time: Double, val label: String)
