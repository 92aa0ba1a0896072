/*
 * Pairs a LibraryAction with its target id and the name before renaming.
 */
package com.talvitia.desktop.ui

internal data class LibraryDialog(val kind: LibraryAction, val id: String = "", val originalName: String = "")
