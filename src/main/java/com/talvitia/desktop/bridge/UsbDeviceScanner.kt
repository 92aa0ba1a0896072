/*
 * Lists present Windows devices through SetupAPI, counts those whose device ID starts with USB\,
 * and returns one key=value diagnostic string with that count and the descriptions that match
 * known adapter keywords. The scan stops after 2048 entries, when enumeration returns false, or
 * after about 500 ms. The device info set is released in finally. Any exception becomes an
 * "unavailable=" string with its class name and message instead of being thrown.
 */
package com.talvitia.desktop.bridge

import com.sun.jna.Memory
import com.sun.jna.platform.win32.Cfgmgr32Util
import com.sun.jna.platform.win32.SetupApi
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.ptr.IntByReference

/** Диагностика через SetupAPI: перечисляет USB-устройства и ищет среди них адаптеры сканеров. */
object UsbDeviceScanner {

    fun scanUsbDevices(): String {
        // Non-Windows systems return early, before any native SetupAPI call is made.
        if (!System.getProperty("os.name").startsWith("Windows")) return "unavailable=not_windows"
        val started = System.nanoTime()
        return runCatching {
            val api = SetupApi.INSTANCE
            val set =
                api.SetupDiGetClassDevs(
                    null,
                    null,
                    null,
                    SetupApi.DIGCF_ALLCLASSES or SetupApi.DIGCF_PRESENT,
                )
            // check throws IllegalStateException, which runCatching turns into the unavailable
            // string.
            check(set != WinBase.INVALID_HANDLE_VALUE) { "SetupDiGetClassDevs failed" }
            var usb = 0
            var timeouted = false
            val matches = mutableListOf<String>()
            try {
                for (index in 0 until 2048) {
                    // Elapsed time counts from the start of the method, so setup time uses part of
                    // the 500 ms budget. In that case bounded=true in the result marks the scan as
                    // cut short.
                    if ((System.nanoTime() - started) / 1_000_000 > 500) {
                        timeouted = true
                        break
                    }
                    val infoData = SetupApi.SP_DEVINFO_DATA()
                    // A false return ends enumeration, whether no devices remain or the call
                    // failed.
                    if (!api.SetupDiEnumDeviceInfo(set, index, infoData)) break
                    val id = Cfgmgr32Util.CM_Get_Device_ID(infoData.DevInst)
                    if (!id.startsWith("USB\\", ignoreCase = true)) continue
                    usb++
                    val memory = Memory(2048)
                    val hasName =
                        api.SetupDiGetDeviceRegistryProperty(
                            set,
                            infoData,
                            0, // SPDRP_DEVICEDESC
                            IntByReference(),
                            memory,
                            memory.size().toInt(),
                            IntByReference(),
                        )
                    // Property 0 is the device description, read as a wide string from the start
                    // of the 2048-byte buffer.
                    val description = if (hasName) memory.getWideString(0) else "unknown"
                    val combined = Regex("scanmatik|сканматик|openport|tactrix|j2534|sm[23]", RegexOption.IGNORE_CASE)
                    if (combined.containsMatchIn(description)) {
                        matches += "{id=$id description=$description presence=present}"
                    }
                }
            } finally {
                // This runs even when the timeout break or an exception leaves the loop early.
                api.SetupDiDestroyDeviceInfoList(set)
            }
            "usb_present=$usb matching=$matches bounded=$timeouted elapsed_ms=${(System.nanoTime() - started) / 1_000_000}"
        }.getOrElse {
                throwable ->
            "unavailable=${throwable::class.java.simpleName}:${throwable.message}"
        }
    }
}
