/*
 * Orders log folders by name, ignoring letter case.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.LogFolder

class LogNameComparator : Comparator<LogFolder> {
    override fun compare(a: LogFolder, b: LogFolder): Int {
        // Names that differ only in case, such as "Trips" and "trips", compare as equal (0).
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
