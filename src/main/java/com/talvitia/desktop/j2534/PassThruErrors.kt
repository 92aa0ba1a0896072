/*
 * Translates J2534 return codes into their constant names for the exception messages built in
 * J2534Channel. Codes 0 to 26 each have a name; any other code is shown in hexadecimal, so 27
 * becomes "0x1B" and -1 becomes "0xFFFFFFFF".
 */
package com.talvitia.desktop.j2534

object PassThruErrors {

    /**
     * Never throws: every Int maps to some string.
     */
    fun getErrorName(code: Int): String = when (code) {
        0 -> "STATUS_NOERROR"
        1 -> "ERR_NOT_SUPPORTED"
        2 -> "ERR_INVALID_CHANNEL_ID"
        3 -> "ERR_INVALID_PROTOCOL_ID"
        4 -> "ERR_NULL_PARAMETER"
        5 -> "ERR_INVALID_IOCTL_VALUE"
        6 -> "ERR_INVALID_FLAGS"
        7 -> "ERR_FAILED"
        8 -> "ERR_DEVICE_NOT_CONNECTED"
        9 -> "ERR_TIMEOUT"
        10 -> "ERR_INVALID_MSG"
        11 -> "ERR_INVALID_TIME_INTERVAL"
        12 -> "ERR_EXCEEDED_LIMIT"
        13 -> "ERR_INVALID_MSG_ID"
        14 -> "ERR_DEVICE_IN_USE"
        15 -> "ERR_INVALID_IOCTL_ID"
        16 -> "ERR_BUFFER_EMPTY"
        17 -> "ERR_BUFFER_FULL"
        18 -> "ERR_BUFFER_OVERFLOW"
        19 -> "ERR_PIN_INVALID"
        20 -> "ERR_CHANNEL_IN_USE"
        21 -> "ERR_MSG_PROTOCOL_ID"
        22 -> "ERR_INVALID_FILTER_ID"
        23 -> "ERR_NO_FLOW_CONTROL"
        24 -> "ERR_NOT_UNIQUE"
        25 -> "ERR_INVALID_BAUDRATE"
        26 -> "ERR_INVALID_DEVICE_ID"
        else -> "0x%02X".format(code)
    }
}
