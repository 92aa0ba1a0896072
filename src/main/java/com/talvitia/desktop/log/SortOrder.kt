/*
 * Sort choices for the folder list, each with a display label.
 */
package com.talvitia.desktop.log

enum class SortOrder(val label: String) {
    NAME_ASC("Name A–Z"),
    NAME_DESC("Name Z–A"),
    NEWEST("Date: newest"),
    OLDEST("Date: oldest"),
    MOST_LOGS("Files: most"),
    FEWEST_LOGS("Files: fewest"),
}
