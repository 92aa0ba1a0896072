/*
 * Wraps openLog as a (String, Boolean) -> Unit object holding four states; each call forwards them
 * unchanged along with the version key and the forward flag.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talvitia.desktop.settings.AppSettings

// Function reference to openLog, bound to the given states.
internal class OpenLogReference(
    private val text: MutableState<String>,
    private val settings: State<AppSettings>,
    private val page: MutableState<ViewportState>,
    private val number: MutableState<Int>,
) : (String, Boolean) -> Unit {
    /**
     * Calling the object and calling onOpen do the same thing.
     */
    override fun invoke(versionKey: String, forward: Boolean) = onOpen(versionKey, forward)

    fun onOpen(versionKey: String, forward: Boolean) {
        openLog(text, settings, page, number, versionKey, forward)
    }
}
