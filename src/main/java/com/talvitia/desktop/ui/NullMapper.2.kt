package com.talvitia.desktop.ui

/**
 * Maps any input to null, and Nothing? fits any nullable result type.
 */
object NullMapper : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
