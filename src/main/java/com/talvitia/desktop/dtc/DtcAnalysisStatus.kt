package com.talvitia.desktop.dtc

enum class DtcAnalysisStatus {
    NEW,
    PROCESSING,
    DONE,
    FAILED;

    /** True while the analysis is new or still processing. */
    val isActive: Boolean get() = this == NEW || this == PROCESSING

    companion object {
        /**
         * Any other string, including unknown or differently cased values, maps to PROCESSING.
         */
        fun fromString(value: String): DtcAnalysisStatus = when (value) {
            "new" -> NEW
            "done" -> DONE
            "failed" -> FAILED
            else -> PROCESSING
        }
    }
}
