package com.talvitia.desktop.ui

import kotlin.jvm.functions.Function1

class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val source: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // index must lie within source, and transform receives that element even if null.
        return transform(source[index])
    }
}
