/*
 * A shared function object that ignores its argument and always returns null.
 */
package com.talvitia.desktop.ui

object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
