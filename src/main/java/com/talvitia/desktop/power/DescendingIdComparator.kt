package com.talvitia.desktop.power

import kotlin.comparisons.compareValues

/** Orders requests by id, highest first. */
class DescendingIdComparator : Comparator<PowerRequest> {
    /**
     * Arguments are swapped to sort descending: ids 3, 7, 5 become 7, 5, 3.
     */
    override fun compare(first: PowerRequest, second: PowerRequest): Int = compareValues(second.requestId, first.requestId)
}
