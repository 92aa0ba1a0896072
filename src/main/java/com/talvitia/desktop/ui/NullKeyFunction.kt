/*
 * Key function that returns null for every item, whatever it is.
 */
package com.talvitia.desktop.ui

import kotlin.jvm.functions.Function1

object NullKeyFunction : Function1<Any?, Any?> {
    fun key(item: Any?): Any? = null

    override fun invoke(item: Any?): Any? {
        return key(item = item)
    }
}
