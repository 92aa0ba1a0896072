/*
 * Lists the vehicle makers that capability lookups can be keyed by.
 */
package com.talvitia.desktop.diagnostics

enum class Manufacturer {
    VAG,
    BMW,
    MERCEDES,
}
