/*
 * Maps an index to the transform applied to the source element at that index.
 */
package com.talvitia.desktop.ui

import kotlin.jvm.functions.Function1

class IndexedTypeMapper(
    private val transform: (Any?) -> Any?,
    private val source: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return transform(source[index])
    }
}
