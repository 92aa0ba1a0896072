/*
 * Data class wrapping a nullable request id, so equal ids compare equal.
 */
package com.talvitia.desktop.ui

data class PowerLogMark(val requestId: Int?)
