package com.talvitia.desktop.ui

import kotlin.jvm.functions.Function1

/**
 * Maps a numeric position to the transform's result for the list element there.
 */
class IndexedMapperCopy(private val transform: (Any?) -> Any?, private val items: List<*>) : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = transform.invoke(items[(it as Number).toInt()])
}
