/*
 * Maps an index to transform applied to that list element.
 */
package com.talvitia.desktop.ui

class ListElementTransform<T, R>(private val transform: (T) -> R, private val items: List<T>) : (Int) -> R {
    override fun invoke(index: Int): R = transform(items[index])
}
