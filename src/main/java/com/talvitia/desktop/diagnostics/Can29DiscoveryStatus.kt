package com.talvitia.desktop.diagnostics

/** Bounded explicit 29-bit functional broadcast discovery result. */
enum class Can29DiscoveryStatus { FOUND, NO_RESPONSE, UNSUPPORTED, ERROR }
