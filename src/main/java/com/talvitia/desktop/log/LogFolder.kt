/*
 * Folder record with an id, a display name and a creation time.
 */
package com.talvitia.desktop.log

data class LogFolder(val id: String, val name: String, val createdAt: Long)
