/*
 * Declaration order fixes ordinals: UNAVAILABLE 0, ACTIVE 1, EXPIRED 2.
 */
package com.talvitia.desktop.account

enum class EntitlementStatus {
    UNAVAILABLE,

    ACTIVE,

    EXPIRED,
}
