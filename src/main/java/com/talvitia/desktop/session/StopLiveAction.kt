/*
 * Holds shared mutable holders for an error detail and a flag, handing their contents with the
 * session to the controller when invoked.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.cache2.ErrorDetail
import kotlin.jvm.internal.Ref

// Closes the session's source entry with the "live stopped" reason.
internal class StopLiveAction(
    private val controller: DiagnosticController,
    private val session: DiagnosticSession,
    private val errorDetail: Ref.ObjectRef<ErrorDetail?>,
    private val flag: Ref.BooleanRef,
) {
    fun invokeWith() {
        // Elements are read at call time, so values stored into the holders before invocation are
        // used.
        controller.closeSourceEntry(session, errorDetail.element, flag.element, "live stopped")
    }
}
