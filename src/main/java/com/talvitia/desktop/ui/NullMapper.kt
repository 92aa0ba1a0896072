package com.talvitia.desktop.ui

import kotlin.jvm.functions.Function1

/** Маппер, который для любого элемента возвращает null. */
object NullMapper : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every input, including null, maps to null.
     */
    override fun invoke(it: Any?): Any? = null
}
