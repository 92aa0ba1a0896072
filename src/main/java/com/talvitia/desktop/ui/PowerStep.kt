/*
 * Immutable data class pairing a title with its body text.
 */
package com.talvitia.desktop.ui

data class PowerStep(val title: String, val text: String)
