/*
 * Sort choices for listed reports, each carrying the label text shown for it.
 */
package com.talvitia.desktop.ui

internal enum class SortOrder(val label: String) {
    NEWEST("Newest first"),
    OLDEST("Oldest first"),
    NAME_ASC("Name A–Z"),
    NAME_DESC("Name Z–A"),
}
