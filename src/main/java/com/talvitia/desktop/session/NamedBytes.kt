/*
 * Pairs a name with a byte array; it is a plain class, so equality is by identity.
 */
package com.talvitia.desktop.session

class NamedBytes(val name: String, val bytes: ByteArray)
