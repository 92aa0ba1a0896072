/*
 * Holds one chat message, marked by whether the operator sent it.
 */
package com.talvitia.desktop.power

data class PowerMessage(val fromOperator: Boolean, val text: String, val createdAt: Long)
