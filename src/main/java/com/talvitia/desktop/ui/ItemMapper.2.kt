package com.talvitia.desktop.ui

/**
 * Maps a list index to [transform] applied to the element of [items] at that index.
 */
class ItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
