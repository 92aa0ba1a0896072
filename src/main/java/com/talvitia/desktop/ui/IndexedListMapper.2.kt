package com.talvitia.desktop.ui

class IndexedListMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The mapper runs on each lookup, and an index outside items throws.
     */
    override fun invoke(index: Int) = mapper(items[index])
}
