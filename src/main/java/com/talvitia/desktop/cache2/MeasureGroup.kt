package com.talvitia.desktop.cache2

/** Where a value sits in the measuring groups: group number and 1-based field index. */
data class MeasureGroup(val group: Int, val field: Int)
