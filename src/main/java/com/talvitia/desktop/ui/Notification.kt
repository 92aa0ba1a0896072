package com.talvitia.desktop.ui

import androidx.compose.ui.text.AnnotatedString

private class Notification(
    val title: String,
    val text: AnnotatedString,
    val requestId: Int? = null,
) {
    /**
     * Wraps plain text in an AnnotatedString; requestId stays null unless given.
     */
    constructor(title: String, text: String, requestId: Int? = null) : this(title, AnnotatedString(text), requestId)
}
