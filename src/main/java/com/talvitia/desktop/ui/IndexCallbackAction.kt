/*
 * Forwards a list index to the optional onRequest callback.
 */
package com.talvitia.desktop.ui

internal class IndexCallbackAction(private val callbacks: Callbacks?) : ((Int) -> Unit) {
    override fun invoke(index: Int) {
        // If callbacks is null or has no onRequest, the call does nothing.
        callbacks?.onRequest?.invoke(index)
    }
}
