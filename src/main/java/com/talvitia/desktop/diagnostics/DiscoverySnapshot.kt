/*
 * Holds the status and counters of a discovery run as an immutable value. Every field has a
 * default, so a bare instance is IDLE with zero counts and no notice.
 */
package com.talvitia.desktop.diagnostics

data class DiscoverySnapshot(
    val state: DiscoveryState = DiscoveryState.IDLE,
    val mapsChecked: Int = 0,
    val checked: Int = 0,
    val total: Int = 0,
    val additionalPids: Int = 0,
    val unconfirmed: Int = 0,
    val deferred: Int = 0,
    /** Operator-facing discovery notice. */
    val notice: String? = null,
    val fullSearch: Boolean = false,
    val auditChecked: Int = 0,
    val auditTotal: Int = 0,
) {
    /**
     * Replaces the generated data-class text, so the printed name is StandardDiscoverySnapshot
     * rather than the class name.
     */
    override fun toString(): String =
        "StandardDiscoverySnapshot(state=$state, mapsChecked=$mapsChecked, checked=$checked, total=$total, " +
            "additionalPids=$additionalPids, unconfirmed=$unconfirmed, deferred=$deferred, notice=$notice, " +
            "fullSearch=$fullSearch, auditChecked=$auditChecked, auditTotal=$auditTotal)"

    /** True once the run has ended, whether complete or interrupted. */
    val isTerminal: Boolean
        get() = state == DiscoveryState.COMPLETE || state == DiscoveryState.INTERRUPTED

    companion object {
        @JvmField
        var flags: Int = 0
    }
}
