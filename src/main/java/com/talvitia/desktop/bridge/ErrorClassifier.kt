package com.talvitia.desktop.bridge

import com.talvitia.desktop.j2534.J2534Exception

/**
 * Преходящая ли ошибка: J2534 с кодами 0x08/0x02/0x1A, а также BridgeException и DeviceException.
 */
internal fun isTransient(e: Throwable): Boolean =
    when (e) {
        is J2534Exception -> e.code in setOf(0x08, 0x02, 0x1A)
        is BridgeException, is DeviceException -> true
        else -> false
    }
