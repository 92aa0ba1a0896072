/*
 * Immutable record of one power result: its id, type, caption and createdAt value.
 */
package com.talvitia.desktop.power

data class PowerResult(
    val id: Int,
    val type: String,
    val caption: String,
    val createdAt: Long,
)
