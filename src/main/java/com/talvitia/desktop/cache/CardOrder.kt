package com.talvitia.desktop.cache

/**
 * Pure helpers for reordering and reconciling the card order list.
 */
object CardOrder {

    /**
     * Moves [item] by [direction] slots within [order]. Returns null
     * when the item is missing or the move would index off either end
     * of the list.
     */
    fun <T> moveItem(order: List<T>, item: T, direction: Int): List<T>? {
        val currentIndex = order.indexOf(item)
        val newIndex = currentIndex + direction
        if (currentIndex < 0 || newIndex < 0 || newIndex >= order.size) return null
        // Removing first and then inserting at newIndex lands the item there. For example, moving
        // "a" by +1 in [a, b, c] gives [b, a, c].
        return order.toMutableList().also { it.add(newIndex, it.removeAt(currentIndex)) }
    }

    /** Appends the entries of [keys] missing from [order] (preserving their relative order) to [order]. */
    fun appendMissing(keys: List<String>, order: List<String>): List<String> {
        val present = order.toSet()
        return order + keys.filterNot { it in present }
    }

    /**
     * Reconciles a saved order against the active keys. Drops saved
     * entries that are no longer active and appends active entries
     * that aren't in the saved order.
     */
    fun mergeOrder(savedOrder: List<String>, activeKeys: List<String>): List<String> {
        val activeSet = activeKeys.toSet()
        val savedSet = savedOrder.toSet()
        val kept = savedOrder.filter(activeSet::contains)
        val missing = activeKeys.filter { it !in savedSet }
        // Saved positions win, and new keys follow in activeKeys order. For example, saved [b, x,
        // a] with active [a, b, c] gives [b, a, c].
        return kept + missing
    }
}
