/*
 * Pairs a notice kind with its message and optional detail.
 */
package com.talvitia.desktop.session

data class ConnectionNotice(val kind: NoticeKind, val message: String, val detail: String?)
