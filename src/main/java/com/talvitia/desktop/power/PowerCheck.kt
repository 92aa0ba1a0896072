package com.talvitia.desktop.power

import kotlin.jvm.JvmField

/** One remark with its level. */
data class PowerCheck(val level: CheckLevel, val text: String) {
    companion object {
        /**
         * Java sees this as a plain static field: one mutable value shared by every caller.
         */
        @JvmField
        var PORT_OVER_BY: Int = 0
    }
}
