/*
 * Folder list row: the folder's fields plus its counted logs.
 */
package com.talvitia.desktop.log

data class LogFolderItem(val id: String, val name: String, val createdAt: Long, val count: Int)
