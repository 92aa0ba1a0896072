package com.talvitia.desktop.j2534

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File

/** Standard J2534 v04.04 device discovery from the Windows registry. */
object DeviceRegistry {
    fun listDevices(): List<J2534Device> {
        val devices = mutableListOf<J2534Device>()
        val seenDrivers = mutableSetOf<String>()
        // The 64-bit view is scanned first, so a driver registered in both views is kept as
        // 64-bit.
        listOf("SOFTWARE\\PassThruSupport.04.04" to "64-bit",
            "SOFTWARE\\WOW6432Node\\PassThruSupport.04.04" to "32-bit").forEach { (root, bitness) ->
            try {
                // A missing or unreadable root key skips only that view.
                Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, root).forEach { key ->
                    val path = "$root\\$key"
                    val library = try {
                        Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, "FunctionLibrary")
                    } catch (_: Exception) {
                        // Entries without FunctionLibrary are skipped entirely.
                        return@forEach
                    }
                    val name = try {
                        Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, "Name")
                    } catch (_: Exception) {
                        key
                    }
                    val vendor = try {
                        Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, "Vendor")
                    } catch (_: Exception) {
                        ""
                    }
                    // Drivers are deduplicated by case-insensitive path; blank paths are dropped.
                    if (library.isNotBlank() && seenDrivers.add(library.lowercase())) devices += J2534Device(
                        name = name,
                        vendor = vendor,
                        key = key,
                        dllPath = library,
                        view = bitness,
                        dllBitness = readArchitecture(library),
                        protocols = runCatching {
                            // Protocols are the non-metadata values set to numeric 1, sorted; any
                            // read failure yields none.
                            Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, path)
                                .filterKeys { it !in setOf("Vendor", "Name", "FunctionLibrary", "ConfigApplication", "DeviceSerial") }
                                .filterValues { (it as? Number)?.toInt() == 1 }.keys.sorted()
                        }.getOrDefault(emptyList())
                    )
                }
            } catch (_: Exception) {}
        }
        return devices
    }

    fun readArchitecture(driverPath: String): String = try {
        val bytes = File(driverPath).readBytes()
        // PE header offset is a little-endian 32-bit value at 0x3c; the machine field follows the
        // four-byte PE signature. Short or unreadable files give "?".
        val peOffset = (bytes[0x3c].toInt() and 0xff) or (bytes[0x3d].toInt() and 0xff shl 8) or
            (bytes[0x3e].toInt() and 0xff shl 16) or (bytes[0x3f].toInt() and 0xff shl 24)
        val machine = (bytes[peOffset + 4].toInt() and 0xff) or (bytes[peOffset + 5].toInt() and 0xff shl 8)
        when (machine) {
            0x14c -> "x86"
            0x8664 -> "x64"
            0xaa64 -> "ARM64"
            else -> "?"
        }
    } catch (_: Exception) { "?" }
}
