package com.talvitia.desktop.j2534

/** Versions reported by PassThruReadVersion: firmware, DLL and J2534 API. */
data class VersionInfo(val fw: String, val dll: String, val api: String)
