/*
 * Carries the discovery status, the responding IDs and an optional error message.
 */
package com.talvitia.desktop.diagnostics

data class Can29DiscoveryResult(val status: Can29DiscoveryStatus, val ids: Set<Int> = emptySet(), val detail: String? = null)
