package com.talvitia.desktop.j2534

/** J2534 failure carrying the raw error code. */
class J2534Exception(message: String, val code: Int) : Exception(message)
