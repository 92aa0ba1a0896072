/*
 * Exercises the static catalogs: PID decoding from raw bytes, DTC descriptions from a bundled
 * tab-separated file, and enhanced identifiers decoded through SensorCatalog. Also covers the
 * identity gate that pairs an engine part number with a gearbox part number, and the parsing of
 * monitor tests. One test loads a second copy of DtcCatalog through its own class loader so that
 * it reads a malformed catalog file instead of the bundled one.
 */
package com.talvitia.desktop.diagnostics

import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CatalogTest {
    @Test
    fun standardPidsDecodeFromTheirRawBytes() {
        // The bytes 1A F8 are 6904, and the asserted 1726.0 is that raw value divided by four.
        assertEquals(1726.0, PidCatalog2.decodeValue("0C", byteArrayOf(0x1A, 0xF8.toByte())))
        // PID keys are matched without regard to case, so 0d finds 0D.
        assertEquals(60.0, PidCatalog2.decodeValue("0d", byteArrayOf(0x3C)))
        // A reply shorter than the PID's length is never decoded.
        assertNull(PidCatalog2.decodeValue("0C", byteArrayOf(0x1A)))
    }

    @Test
    fun dtcCatalogDescribesGenericCodesAndRefusesABadFile() {
        // Leading whitespace and lower case in the code are accepted.
        assertEquals("System Too Lean (Bank 1)", DtcCatalog.describe(" p0171"))
        // A code missing from the catalog gets a fixed fallback text rather than null or an
        // exception.
        assertEquals("Description not available in the generic OBD-II database", DtcCatalog.describe("P1234"))

        val dir = Files.createTempDirectory("dtc")
        // Written under the resource name the catalog looks up, so it shadows the bundled file for
        // the new loader.
        Files.writeString(dir.resolve("obd2-dtc-en.tsv"), "P0171\tSystem Too Lean (Bank 1)\nP1234\tManufacturer code\n")
        // Location of the compiled classes, so the new loader can define the application classes
        // itself.
        val classes = DtcCatalog::class.java.protectionDomain.codeSource.location
        // Loads a second DtcCatalog that sees the bad file ahead of the bundled one.
        val loader = object : URLClassLoader(arrayOf(dir.toUri().toURL(), classes), javaClass.classLoader) {
            // Application classes are defined again by this loader instead of being delegated to
            // the parent, so DtcCatalog starts with fresh static state; every other class comes
            // from the parent.
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (!name.startsWith("com.talvitia.")) super.loadClass(name, resolve)
                else synchronized(getClassLoadingLock(name)) { findLoadedClass(name) ?: findClass(name) }

            // Resources are looked up in this loader's own URLs first, with the temporary
            // directory ahead of the classes, and only then through the parent.
            override fun getResource(name: String) = findResource(name) ?: super.getResource(name)
        }
        // A distinct Class object that cannot be cast to the test's DtcCatalog, so it is called by
        // reflection.
        val catalog = loader.loadClass(DtcCatalog::class.java.name)
        val error = assertFailsWith<InvocationTargetException> {
            // INSTANCE is the static field holding a Kotlin object's single instance; reflection
            // wraps whatever describe throws in InvocationTargetException.
            catalog.getMethod("describe", String::class.java).invoke(catalog.getField("INSTANCE").get(null), "P0171")
        }
        // The real failure is the cause, and its message names the invalid catalog.
        assertEquals("Invalid generic OBD-II catalog entry", error.cause?.message)
    }

    @Test
    fun enhancedDidsDecodeThroughSensorCatalog() {
        // A row of obdb/vag-uds.tsv: coolant temperature, one byte minus 40.
        val coolant = SensorCatalog.findByKey("VAG.7E0R7E8.22.11CD.V1.V1")!!
        // 0x82 is 130, and 130 minus 40 gives 90.0, keyed by the value's formatted name.
        assertEquals(mapOf(coolant.formatValue() to 90.0), coolant.definition.decodeFields(byteArrayOf(0x82.toByte())))
        // Built-in xDrive entry: two signed fields at offsets 0 and 4 of a six-byte reply.
        val xdrive = SensorCatalog.findByKey("BMW.6F1_19R619_F1.22.DB32.ACTUAL.V1")!!
        val reply = byteArrayOf(0x01, 0xF4.toByte(), 0, 0, 0xFF.toByte(), 0x9C.toByte())
        // 01 F4 is 500 and FF 9C is -100 as a signed 16-bit value; 125.0 and -25.0 are each a
        // quarter of those.
        assertEquals(listOf(125.0, -25.0), xdrive.definition.decodeFields(reply).values.toList())
        // Five bytes are too short for the field at offset 4, so the result is empty, without even
        // the first field.
        assertEquals(emptyMap(), xdrive.definition.decodeFields(reply.copyOf(5)))
        // Keys stored for revision 1 of the Simos torque resolve to revision 2.
        assertEquals(2, SensorCatalog.findByKey("VAG.7E0R7E8.22.437C.VALUE.V1")!!.definition.revision)
    }

    @Test
    fun simosIdentityGateNeedsACompatibleEngineAndGearboxPair() {
        // Wraps text as a successful read of its ASCII bytes.
        fun part(text: String) = Outcome.Value(text.toByteArray(Charsets.US_ASCII))
        // Trailing spaces on the engine part number are accepted.
        assertTrue(EcuCompatibility.isCompatible(part("5G0906259L  "), part("0002")))
        // The same engine part paired with gearbox 0003 is rejected.
        assertFalse(EcuCompatibility.isCompatible(part("5G0906259L"), part("0003")))
        assertFalse(EcuCompatibility.isCompatible(part("5G0906259L"), Outcome.Timeout))
        // 0x80 is not an ASCII byte, so the part is rejected.
        assertFalse(EcuCompatibility.isCompatible(Outcome.Value(byteArrayOf(0x35, 0x80.toByte())), part("0002")))
        assertEquals("5G0906259L/0002", EcuCompatibility.buildKey(part("5G0906259L"), part("0002")))
        // A lower-case part number yields no key.
        assertNull(EcuCompatibility.buildKey(part("5g0906259l"), part("0002")))
    }

    @Test
    fun monitorTestsAreScaledAndJudgedAgainstTheirLimits() {
        // MID 01, TID 85, scaling 0B (0.001 V): value 0.500 V within 0.100..0.900 V, then 0.950 V.
        val reply = byteArrayOf(0x46, 0x01, 0x85.toByte(), 0x0B, 0x01, 0xF4.toByte(), 0x00, 0x64, 0x03, 0x84.toByte(),
            0x01, 0x86.toByte(), 0x0B, 0x03, 0xB6.toByte(), 0x00, 0x64, 0x03, 0x84.toByte())
        val results = MonitorTestParser.parseMonitorResults(0x7E8, 0x01, reply)!!
        // Each record holds a value, a minimum and a maximum as big-endian 16-bit counts. 01F4,
        // 0064 and 0384 are 500, 100 and 900, so the first record passes. 03B6 is 950, which
        // exceeds 900, so the second record fails.
        assertEquals(listOf(TestStatus.PASSED, TestStatus.FAILED), results.map { it.status })
        assertEquals("V", results[0].unit)
        assertEquals(0.5, results[0].value!!, 1e-9)
        // A record of another monitor rejects the whole reply.
        assertNull(MonitorTestParser.parseMonitorResults(0x7E8, 0x02, reply))
    }
}
