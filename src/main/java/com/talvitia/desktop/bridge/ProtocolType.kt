/*
 * Lists the protocols a simulated vehicle can answer with.
 */
package com.talvitia.desktop.bridge

enum class ProtocolType {
    UDS,
    TP20,
}
