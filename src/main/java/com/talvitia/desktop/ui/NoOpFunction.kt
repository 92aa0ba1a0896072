/*
 * Function that ignores its argument and always returns null.
 */
package com.talvitia.desktop.ui

object NoOpFunction : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
