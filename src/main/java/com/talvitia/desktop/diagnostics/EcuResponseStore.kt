package com.talvitia.desktop.diagnostics

/**
 * The Mode 01 PID 00 reply of each ECU that answered, keyed by the ECU's reply id (0x7E8,
 * 0x18DAF110, or the K-line source address). Protocol discovery shares one store across the
 * sessions it tries, so the ECUs found in one probe window stay known in the next.
 */
class EcuResponseStore(private val logger: (String) -> Unit = {}) {
    private val payloads = linkedMapOf<Int, ByteArray>()

    @Synchronized
    fun snapshot(): Map<Int, ByteArray> = LinkedHashMap(payloads)

    @Synchronized
    fun put(ecu: Int, payload: ByteArray) {
        // Logged once per ECU; a later reply only replaces the stored bytes.
        if (payloads.put(ecu, payload) == null) logger("ECU-FOUND ecu=%X reply=%s".format(ecu, payload.toHexString()))
    }

    /** Keeps exactly [replies], dropping every other ECU. */
    @Synchronized
    fun replaceAll(replies: Map<Int, ByteArray>) {
        payloads.clear()
        payloads.putAll(replies)
    }
}
