/*
 * A function object that ignores its argument and always returns null.
 */
package com.talvitia.desktop.ui

object NullFunction : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = null
}
