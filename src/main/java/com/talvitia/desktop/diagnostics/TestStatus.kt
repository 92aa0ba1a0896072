/*
 * The classification parseMonitorResults gives each monitor test record.
 */
package com.talvitia.desktop.diagnostics

enum class TestStatus { PASSED, FAILED, UNAVAILABLE, UNKNOWN_SCALE, INVALID_LIMITS }
