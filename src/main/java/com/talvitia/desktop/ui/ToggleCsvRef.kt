package com.talvitia.desktop.ui

import com.talvitia.desktop.session.Session
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class ToggleCsvRef(private val flag1: Boolean, private val flag2: Boolean, private val session: Session) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "toggleCsv", "DashboardPanel\$toggleCsv(ZZLcom/talvitia/desktop/session/Session;)V", 0), Function0<Unit> {
    /**
     * Flags and session are fixed at construction, so every call repeats the same toggleCsv call
     * with the same arguments.
     */
    override fun invoke() {
        toggleCsv(flag1, flag2, session)
    }
}
