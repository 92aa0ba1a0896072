/*
 * Casts index to Number, truncates to Int, then transforms the item found there.
 */
package com.talvitia.desktop.ui

internal class ItemMapper(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = transform(items[(index as Number).toInt()])
}
