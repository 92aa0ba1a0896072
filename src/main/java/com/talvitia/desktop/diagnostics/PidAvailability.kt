package com.talvitia.desktop.diagnostics

/** How many fields of a standard PID are available. */
data class PidAvailability(
    val pid: String,
    val name: String,
    val availableFields: Int,
    val notice: String?
) {
    /**
     * Reports the name StandardPidAvailability, not this class's name.
     */
    override fun toString(): String =
        "StandardPidAvailability(pid=$pid, name=$name, availableFields=$availableFields, notice=$notice)"
}
