/*
 * Bundles a request summary with its result and message lists.
 */
package com.talvitia.desktop.power

data class PowerRequestDetail(
    val request: PowerRequest,
    val results: List<PowerResult>,
    val messages: List<PowerMessage>,
)
