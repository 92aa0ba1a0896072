/*
 * A fixed set of two status codes, "0C" and "0D".
 */
package com.talvitia.desktop.session

internal object StatusCodeSet {
    val CODES: Set<String> = setOf("0C", "0D")
}
