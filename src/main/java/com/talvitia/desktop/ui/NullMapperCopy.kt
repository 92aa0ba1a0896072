/*
 * A mapping function that ignores its argument and always returns null.
 */
package com.talvitia.desktop.ui

import kotlin.jvm.functions.Function1

object NullMapperCopy : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
