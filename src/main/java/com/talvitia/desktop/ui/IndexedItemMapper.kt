package com.talvitia.desktop.ui

/**
 * Maps a list index to [transform] applied to the element of [items] at that index.
 */
class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The transform receives only the element, never the index itself.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
