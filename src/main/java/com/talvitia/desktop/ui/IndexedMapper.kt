/*
 * Maps a numeric index to the transformed list element at that position.
 */
package com.talvitia.desktop.ui

import kotlin.jvm.functions.Function1

class IndexedMapper(private val transform: (Any?) -> Any?, private val items: List<*>) : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = transform.invoke(items[(it as Number).toInt()])
}
