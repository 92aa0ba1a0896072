/*
 * Names the folder and log operations a LibraryDialog can carry.
 */
package com.talvitia.desktop.ui

internal enum class LibraryAction { NEW_FOLDER, RENAME_FOLDER, RENAME_LOG, MOVE_LOG, DELETE_LOG, DELETE_FOLDER }
