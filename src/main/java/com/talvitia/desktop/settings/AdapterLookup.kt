/*
 * Derives a string key for each J2534 device and resolves a stored key back to a device in a list.
 */
package com.talvitia.desktop.settings

import com.talvitia.desktop.j2534.J2534Device
import java.util.Locale

object AdapterLookup {
    fun adapterKey(device: J2534Device): String =
        "${device.dllPath}|${device.name}|${device.key.lowercase(Locale.ROOT)}"

    /**
     * Fallback order is exact key, then a name containing SM2, then the first device; the result
     * is null only for an empty list.
     */
    fun findAdapter(devices: List<J2534Device>, key: String?): J2534Device? =
        devices.firstOrNull { adapterKey(it) == key }
            ?: devices.firstOrNull { it.name.contains("SM2", ignoreCase = true) }
            ?: devices.firstOrNull()
}
