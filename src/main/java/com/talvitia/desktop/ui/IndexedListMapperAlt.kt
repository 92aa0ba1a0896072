/*
 * Looks up a list element by a numeric index and returns the mapper's result.
 */
package com.talvitia.desktop.ui

class IndexedListMapperAlt(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = mapAt((index as Number).toInt())

    fun mapAt(i: Int): Any? =
        mapper(items[i])
}
