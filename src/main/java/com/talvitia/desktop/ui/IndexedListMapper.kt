/*
 * Applies the mapper to the list element at an index passed as any Number.
 */
package com.talvitia.desktop.ui

class IndexedListMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = mapAt((index as Number).toInt())

    fun mapAt(i: Int): Any? =
        mapper(items[i])
}
