/*
 * Pairs a trouble code with its status; each status carries a lowercase wire string.
 */
package com.talvitia.desktop.dtc

data class DtcCodeItem(
    val code: String,
    val status: CodeStatus,
) {
    enum class CodeStatus(val wire: String) {
        STORED("stored"),
        PENDING("pending"),
        PERMANENT("permanent"),
    }
}
