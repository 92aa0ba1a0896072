/*
 * Holds one frozen reading, as a number, a text state, or both.
 */
package com.talvitia.desktop.diagnostics

data class FrozenValue(
    val pid: String,
    private val key: String,
    val name: String,
    val unit: String,
    val value: Double?,
    val state: String?,
) {
    /**
     * NaN or infinite numbers count only when a state other than "—" is present.
     */
    val hasUsableValue: Boolean
        get() = value?.isFinite() == true || !state.isNullOrBlank() && state != "—"
}
