/*
 * Lists installed J2534 pass-through drivers by walking the PassThruSupport.04.04 registry keys,
 * first in the 64-bit view and then in the 32-bit view. It also reads each driver DLL's PE header
 * to report its architecture. The private Registry object does every registry read, through
 * Advapi32Util on Windows or through its own calls on a JNA-loaded Advapi32 elsewhere. Every
 * failed read throws, and listDevices turns those throws into skipped keys, default fields or a
 * skipped view.
 */
package com.talvitia.desktop.j2534

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinReg.HKEY
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.W32APIOptions
import java.io.File

/** Standard J2534 v04.04 device discovery from the Windows registry. */
object DeviceRegistry {
    fun listDevices(): List<J2534Device> {
        val devices = mutableListOf<J2534Device>()
        val seenDrivers = mutableSetOf<String>()
        // The 64-bit root is walked first, so a DLL registered in both views is listed once, under
        // the view where it was seen first.
        listOf("SOFTWARE\\PassThruSupport.04.04" to "64-bit",
            "SOFTWARE\\WOW6432Node\\PassThruSupport.04.04" to "32-bit").forEach { (root, bitness) ->
            try {
                // If a root key is missing or cannot be enumerated, the empty catch below skips
                // that whole view and keeps the devices already found.
                Registry.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, root).forEach { key ->
                    val path = "$root\\$key"
                    val library = try {
                        Registry.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, "FunctionLibrary")
                    } catch (_: Exception) {
                        // Without a FunctionLibrary value, only this device key is skipped.
                        return@forEach
                    }
                    val name = try {
                        Registry.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, "Name")
                    } catch (_: Exception) {
                        // A missing Name falls back to the key name, and a missing Vendor falls
                        // back to an empty string.
                        key
                    }
                    val vendor = try {
                        Registry.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, "Vendor")
                    } catch (_: Exception) {
                        ""
                    }
                    // Blank paths are dropped, and seenDrivers.add returns false for a lowercased
                    // path already seen.
                    if (library.isNotBlank() && seenDrivers.add(library.lowercase())) devices += J2534Device(
                        name = name,
                        vendor = vendor,
                        key = key,
                        dllPath = library,
                        view = bitness,
                        dllBitness = readArchitecture(library),
                        protocols = runCatching {
                            // Protocols are the remaining value names whose value is a number
                            // equal to 1, sorted. For example, CAN=1, ISO15765=1, J1850PWM=0 and
                            // Name give [CAN, ISO15765]. A string "1" does not count, and a failed
                            // read gives an empty list.
                            Registry.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, path)
                                .filterKeys { it !in setOf("Vendor", "Name", "FunctionLibrary", "ConfigApplication", "DeviceSerial") }
                                .filterValues { (it as? Number)?.toInt() == 1 }.keys.sorted()
                        }.getOrDefault(emptyList())
                    )
                }
            } catch (_: Exception) {}
        }
        return devices
    }

    /**
     * A missing file, a file too short for the offsets read, or an unknown machine code all give
     * "?".
     */
    fun readArchitecture(driverPath: String): String = try {
        val bytes = File(driverPath).readBytes()
        // The PE header offset is the little-endian 32-bit value at 0x3C; the bytes 80 00 00 00
        // give 0x80.
        val peOffset = (bytes[0x3c].toInt() and 0xff) or (bytes[0x3d].toInt() and 0xff shl 8) or
            (bytes[0x3e].toInt() and 0xff shl 16) or (bytes[0x3f].toInt() and 0xff shl 24)
        // The machine field is the 16-bit value four bytes past the PE signature; with the header
        // at 0x80, bytes 64 86 at 0x84 give 0x8664, which maps to "x64".
        val machine = (bytes[peOffset + 4].toInt() and 0xff) or (bytes[peOffset + 5].toInt() and 0xff shl 8)
        when (machine) {
            0x14c -> "x86"
            0x8664 -> "x64"
            0xaa64 -> "ARM64"
            else -> "?"
        }
    } catch (_: Exception) { "?" }
}

/**
 * The registry reads of DeviceRegistry: Advapi32Util's on Windows. Elsewhere JNA refuses the stdcall
 * convention that Advapi32Util's Advapi32 is loaded with, so they go through an Advapi32 library
 * (the stubs/registry stand-in) loaded with the C convention; without one, every read fails.
 */
private object Registry {
    private val windows = Platform.isWindows()
    /**
     * On Windows no library is loaded, because every read goes through Advapi32Util. Elsewhere, a
     * failed load leaves api null, so each read throws in open.
     */
    private val api: Advapi32? = if (windows) null else try {
        Native.load("Advapi32", Advapi32::class.java,
            W32APIOptions.DEFAULT_OPTIONS + (Library.OPTION_CALLING_CONVENTION to Function.C_CONVENTION))
    } catch (_: UnsatisfiedLinkError) {
        null
    }

    /** Runs [read] on the open key [path] under [root]; a failed call throws IllegalStateException. */
    private fun <T> open(root: HKEY, path: String, read: Advapi32.(HKEY) -> T): T {
        val api = checkNotNull(api) { "no Advapi32 library" }
        val key = WinReg.HKEYByReference()
        check(api.RegOpenKeyEx(root, path, 0, WinNT.KEY_READ, key) == 0) { "cannot open $path" }
        try {
            return api.read(key.value)
        } finally {
            api.RegCloseKey(key.value)
        }
    }

    fun registryGetKeys(root: HKEY, path: String): Array<String> =
        if (windows) Advapi32Util.registryGetKeys(root, path) else open(root, path) { key ->
            val count = IntByReference()
            val longest = IntByReference()
            // The subkey count and the longest name length, without its terminator, size the loop
            // and each name buffer.
            check(RegQueryInfoKey(key, null, null, null, count, longest, null, null, null, null, null, null) == 0)
            Array(count.value) { i ->
                val name = CharArray(longest.value + 1)
                val length = IntByReference(name.size)
                check(RegEnumKeyEx(key, i, name, length, null, null, null, null) == 0)
                String(name, 0, length.value)
            }
        }

    fun registryGetStringValue(root: HKEY, path: String, name: String): String =
        if (windows) Advapi32Util.registryGetStringValue(root, path, name) else open(root, path) { key ->
            val type = IntByReference()
            val size = IntByReference()
            // A first query with no buffer only fetches the type and byte size. Anything but
            // REG_SZ is rejected here, REG_EXPAND_SZ included, unlike in registryGetValues.
            check(RegQueryValueEx(key, name, 0, type, null as Memory?, size) == 0 && type.value == WinNT.REG_SZ) { "no $name" }
            // The extra zeroed wide character keeps a terminator in place even when the stored
            // data lacks one.
            val data = Memory(size.value + Native.WCHAR_SIZE.toLong()).apply { clear() }
            check(RegQueryValueEx(key, name, 0, type, data, size) == 0) { "no $name" }
            data.getWideString(0)
        }

    /** All values of [path], by name: REG_DWORD and REG_QWORD as numbers, REG_SZ as text, the rest as bytes. */
    fun registryGetValues(root: HKEY, path: String): Map<String, Any?> =
        if (windows) Advapi32Util.registryGetValues(root, path) else open(root, path) { key ->
            val count = IntByReference()
            val longestName = IntByReference()
            val largest = IntByReference()
            check(RegQueryInfoKey(key, null, null, null, null, null, null, count, longestName, largest, null, null) == 0)
            (0 until count.value).associate { i ->
                val name = CharArray(longestName.value + 1)
                val length = IntByReference(name.size)
                val type = IntByReference()
                val data = Memory(largest.value + Native.WCHAR_SIZE.toLong()).apply { clear() }
                // The size is reset to the buffer capacity for each value, since RegEnumValue
                // overwrites it with the bytes read.
                val size = IntByReference(largest.value)
                check(RegEnumValue(key, i, name, length, null, type, data, size) == 0)
                String(name, 0, length.value) to when (type.value) {
                    WinNT.REG_DWORD -> data.getInt(0)
                    WinNT.REG_QWORD -> data.getLong(0)
                    WinNT.REG_SZ, WinNT.REG_EXPAND_SZ -> data.getWideString(0)
                    else -> data.getByteArray(0, size.value)
                }
            }
        }
}
