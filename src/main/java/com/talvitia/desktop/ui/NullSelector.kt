/*
 * A function object that ignores its argument and always returns null.
 */
package com.talvitia.desktop.ui

internal object NullSelector : (Any?) -> Nothing? {
    override fun invoke(v: Any?): Nothing? = null
}
