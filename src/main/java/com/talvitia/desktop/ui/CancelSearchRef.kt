package com.talvitia.desktop.ui

import com.talvitia.desktop.session.Session
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Связанная ссылка на Session::cancelStandardSearch
internal class CancelSearchRef(session: Session) : FunctionReferenceImpl(0, session, Session::class.java, "cancelStandardSearch", "cancelStandardSearch()V", 0), Function0<Unit> {
    /**
     * The cast always holds because the constructor passes the Session as the bound receiver.
     */
    override fun invoke() {
        (receiver as Session).cancelStandardSearch()
    }
}
