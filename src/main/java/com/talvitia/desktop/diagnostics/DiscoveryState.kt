/*
 * Phases of a discovery run; COMPLETE and INTERRUPTED are the terminal ones.
 */
package com.talvitia.desktop.diagnostics

enum class DiscoveryState { IDLE, RUNNING, COMPLETE, INTERRUPTED }
