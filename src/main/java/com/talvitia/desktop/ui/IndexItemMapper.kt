/*
 * Maps a numeric index to transform applied to items at that position.
 */
package com.talvitia.desktop.ui

internal class IndexItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = transform(items[(index as Number).toInt()])
}
