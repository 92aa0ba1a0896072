/*
 * Models a result as one of five closed cases: returned bytes, a numeric negative code, a timeout,
 * a pending limit or unavailability with a reason, so a `when` can cover all without `else`.
 */
package com.talvitia.desktop.diagnostics

sealed interface Outcome {
    class Value(val data: ByteArray) : Outcome {
        // Equality is by array identity, while hashCode and toString use the contents.
        override fun equals(other: Any?) =
            other is Value && other.data === data
        override fun hashCode() = data.contentHashCode()
        override fun toString() = "Value(data=${data.contentToString()})"

        companion object {
            const val LENGTH = 8
        }
    }

    data class Negative(val code: Int) : Outcome {
        /**
         * A code in neither set is neither recoverable nor terminal; the sets share no code, so
         * none is both.
         */
        fun isRecoverable() = code in setOf(0x21, 0x22, 0x78)
        fun isTerminal() = code in setOf(0x11, 0x12, 0x31)
    }

    data object Timeout : Outcome
    data object PendingLimit : Outcome
    data class Unavailable(val reason: String) : Outcome
}
