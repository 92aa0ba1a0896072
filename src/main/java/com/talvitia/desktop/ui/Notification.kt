package com.talvitia.desktop.ui

import androidx.compose.e.x.a_2

private class Notification(
    val title: String,
    val text: a_2,
    val requestId: Int? = null,
) {
    /**
     * Wraps plain text in a_2; requestId stays null unless given.
     */
    constructor(title: String, text: String, requestId: Int? = null) : this(title, a_2(text), requestId)
}
