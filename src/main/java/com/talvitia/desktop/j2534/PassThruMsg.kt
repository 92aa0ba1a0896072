/*
 * Mirrors a J2534 message structure for JNA in declared field order, and exposes the valid payload
 * bytes and a hex dump of them.
 */
package com.talvitia.desktop.j2534

import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("ProtocolID","RxStatus","TxFlags","Timestamp","DataSize","ExtraDataIndex","Data")
class PassThruMsg : Structure(){
    @JvmField var ProtocolID:Int=0
    @JvmField var RxStatus:Int=0
    @JvmField var TxFlags:Int=0
    @JvmField var Timestamp:Int=0
    @JvmField var DataSize:Int=0
    @JvmField var ExtraDataIndex:Int=0
    @JvmField var Data:ByteArray=ByteArray(4128)
    /**
     * DataSize is capped at the buffer length, so a DataSize of 5000 copies only 4128 bytes.
     */
    fun payloadBytes():ByteArray=Data.copyOfRange(0,DataSize.coerceAtMost(Data.size))
    fun hex():String=payloadBytes().joinToString(" "){"%02X".format(it)}
}
