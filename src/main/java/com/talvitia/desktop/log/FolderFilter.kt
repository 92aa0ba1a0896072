/*
 * Builds the folder list: it counts logs per folder id, appends the simulation entry, keeps names
 * that contain the trimmed query in any case, and sorts by the chosen order. Ties fall back to the
 * lowercased name and then the id, so equal names still sort the same way each time.
 */
package com.talvitia.desktop.log

fun filterAndSort(snapshot: LogLibrarySnapshot, query: String, order: SortOrder): List<LogFolderItem> {
    val counts = snapshot.logs.groupingBy { it.folderId }.eachCount()
    // The simulation entry is always appended. Its count comes from simulation rather than
    // folderId, so it is listed even with no folders.
    val items = snapshot.folders.map { LogFolderItem(it.id, it.name, it.createdAt, counts[it.id] ?: 0) } +
        LogFolderItem("simulation", "Simulation", snapshot.simulationCreatedAt, snapshot.logs.count { it.simulation })
    val byName = compareBy<LogFolderItem> { it.name.lowercase() }.thenBy { it.id }
    val comparator = when (order) {
        SortOrder.NAME_ASC -> byName
        SortOrder.NAME_DESC -> compareByDescending<LogFolderItem> { it.name.lowercase() }.thenBy { it.id }
        SortOrder.NEWEST -> compareByDescending<LogFolderItem> { it.createdAt }.then(byName)
        SortOrder.OLDEST -> compareBy<LogFolderItem> { it.createdAt }.then(byName)
        SortOrder.MOST_LOGS -> compareByDescending<LogFolderItem> { it.count }.then(byName)
        SortOrder.FEWEST_LOGS -> compareBy<LogFolderItem> { it.count }.then(byName)
    }
    // After trimming, a blank query matches every item, because every name contains the empty
    // string.
    return items
        .filter { it.name.contains(query.trim(), ignoreCase = true) }
        .sortedWith(comparator)
}
