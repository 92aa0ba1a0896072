/*
 * Exception whose message is the given reason string, also kept as a property.
 */
package com.talvitia.desktop.cache2

class Tp20Exception(
    val reason: String,
) : Exception(reason)
