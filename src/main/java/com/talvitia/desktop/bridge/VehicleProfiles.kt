/*
 * Supplies fixed sample data per manufacturer: a VIN and canned response bytes keyed by diagnostic
 * address and data identifier. pidRequests joins a per-manufacturer hex table with the sensor
 * catalog, so only identifiers that a catalog sensor defines are kept.
 */
package com.talvitia.desktop.bridge

import com.talvitia.desktop.diagnostics.DiagnosticAddress
import com.talvitia.desktop.diagnostics.EcuCompatibility
import com.talvitia.desktop.diagnostics.Manufacturer
import com.talvitia.desktop.diagnostics.SensorCatalog

object VehicleProfiles {
    fun vinFor(type: Manufacturer, ): String = when (type) {
        Manufacturer.VAG -> "WVWZZZ1JZXW000001"
        Manufacturer.BMW -> "WBA12345678901234"
        Manufacturer.MERCEDES -> "WDB12345678901234"
    }
    fun pidRequests(type: Manufacturer): Map<Pair<DiagnosticAddress, Int>, ByteArray> {
        val request = when (type) {
            Manufacturer.VAG -> mapOf(0x2A07 to "28 3C", 0x2A09 to "FF FF EE 55", 0x2A0C to "48", 0x39C0 to "03 E8", 0x208C to "FF 9C", 0x2004 to "04 E2", 0x2029 to "09 C4", 0x202A to "09 60", 0x39A3 to "09 C4", 0x10C0 to "04 00", 0x2028 to "13 88", 0x209A to "17 70", 0x437C to "0B B8", 0x4380 to "0C 80", 0x1040 to "40 00", 0x2032 to "01 C2", 0x11CD to "82", 0x1047 to "09 C4", 0x11BE to "0E 2F", 0x380C to "05 DC", 0x102B to "55", 0x3816 to "05")
            Manufacturer.BMW -> mapOf(0x4205 to "32 FA", 0x4AB0 to "67 E6", 0x586F to "04 97", 0x4408 to "03 A3", 0xDA12 to "00 82", 0xDA22 to "00 03", 0xDA25 to "00 5A", 0xDB32 to "01 F4 00 00 FF 9C")
            Manufacturer.MERCEDES -> mapOf(0x0230 to "00 00 00 00 00 00 00 00 00 00 00 7D", 0x2001 to "0F A0 0F AA 0F B4 0F BE", 0x2095 to "BD", 0x2030 to "01 F4", 0x0163 to "00 00 00 00 00 00 0C 3B", 0x2017 to "00 C8")
        }
        // Each hex string is split on spaces and parsed byte by byte; for example "28 3C" becomes
        // 0x28, 0x3C, and "FF" wraps to byte -1. Catalog sensors absent from the table are
        // skipped. For VAG, two ASCII entries under the default range are added, and on a key
        // clash the right-hand map wins.
        return SensorCatalog.getDefinitionsFor(type).mapNotNull { sensor -> request[sensor.did]?.let { sensor.identifiers to sensor.did to it.split(' ').map { hex -> hex.toInt(16).toByte() }.toByteArray() } }.toMap() + if (type == Manufacturer.VAG) mapOf((EcuCompatibility.defaultRange to 0xF187) to "5G0906259L".toByteArray(Charsets.US_ASCII), (EcuCompatibility.defaultRange to 0xF189) to "0002".toByteArray(Charsets.US_ASCII)) else emptyMap()
    }
}
