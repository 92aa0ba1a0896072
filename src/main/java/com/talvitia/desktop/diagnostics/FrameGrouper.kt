package com.talvitia.desktop.diagnostics

import kotlin.collections.ArrayDeque

/**
 * Builds co-pollable [EnhancedDid] groups from a priority queue.
 * A complete DID has a fixed length and may share a request with consecutive
 * complete DIDs; any other DID is sent in its own request.
 */
object FrameGrouper {
    fun isComplete(frame: EnhancedDid): Boolean =
        frame.minimumBytes == frame.maximumBytes

    /** Removes and returns the next group in FIFO priority order. */
    fun takeGroup(
        queue: ArrayDeque<EnhancedDid>,
        maxSize: Int,
    ): List<EnhancedDid> {
        // An empty queue throws NoSuchElementException, so callers must check first.
        val first = queue.removeFirst()
        // A variable-length DID always goes alone, even when complete DIDs follow it.
        if (!isComplete(first)) return listOf(first)
        val group = mutableListOf(first)
        // Stops at the first incomplete DID and leaves it queued for the next call.
        while (group.size < maxSize && queue.isNotEmpty() && isComplete(queue.first())) {
            group += queue.removeFirst()
        }
        return group
    }

    /** Returns a lookup from received DID to its fixed length, or null if the length is not fixed. */
    fun buildLookup(group: List<EnhancedDid>): (Int) -> Int? {
        // For duplicate DIDs, the last entry wins.
        val byDid = group.associate { it.did to if (isComplete(it)) it.minimumBytes else null }
        return byDid::get
    }
}
