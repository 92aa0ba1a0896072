package com.talvitia.desktop.j2534

/** The JVM data model bitness, or "?" when it is not reported. */
fun jvmBitness(): String = System.getProperty("sun.arch.data.model") ?: "?"
