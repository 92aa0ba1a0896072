/*
 * Summarizes one request: identifiers, status text, timestamps and result count.
 */
package com.talvitia.desktop.power

data class PowerRequest(
    val requestId: Int,
    val carLabel: String,
    val status: String,
    val statusTitle: String,
    val createdAt: Long,
    val updatedAt: Long,
    val resultCount: Int,
)
