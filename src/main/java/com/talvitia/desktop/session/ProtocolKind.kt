/*
 * Three protocol kinds, visible only within this module.
 */
package com.talvitia.desktop.session

internal enum class ProtocolKind { OBD, BRAND, TP20 }
