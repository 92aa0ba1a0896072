/*
 * Turns an index into a transformed element of the given list.
 */
package com.talvitia.desktop.ui

class ListElementMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    /**
     * An index outside the list throws IndexOutOfBoundsException from items[index].
     */
    override fun invoke(index: Int): R = transform(items[index])
}
