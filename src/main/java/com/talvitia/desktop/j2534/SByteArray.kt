/*
 * JNA layout of a byte count followed by a pointer, for native calls that take a length-prefixed
 * byte buffer.
 */
package com.talvitia.desktop.j2534

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

/** {numOfBytes:int, bytePtr} */
@Structure.FieldOrder("numOfBytes","bytePtr")
class SByteArray : Structure(){
    @JvmField var numOfBytes:Int=0
    @JvmField var bytePtr:Pointer?=null
}
