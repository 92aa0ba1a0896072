/*
 * Declares the native entry points of a J2534 pass-through DLL and loads one through JNA. Callers
 * open a device, connect a channel on that device ID, then read, write, filter, run periodic
 * messages or issue ioctls on the returned channel ID, passing PassThruMsg structures. Each call
 * returns an integer status code.
 */
package com.talvitia.desktop.j2534

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

/** Stdcall binding to one vendor J2534 DLL. */
interface J2534Lib:StdCallLibrary{
    /**
     * The opened device's ID comes back through pDeviceID, and later calls take that ID.
     */
    fun PassThruOpen(pName:Pointer?,pDeviceID:IntByReference):Int
    fun PassThruClose(deviceId:Int):Int
    fun PassThruConnect(deviceId:Int,protocolId:Int,flags:Int,baudRate:Int,pChannelID:IntByReference):Int
    fun PassThruDisconnect(channelId:Int):Int
    /**
     * Per J2534, pNumMsgs goes in as the number of array slots and comes back as the count
     * actually transferred.
     */
    fun PassThruReadMsgs(channelId:Int,pMsg:Array<PassThruMsg>,pNumMsgs:IntByReference,timeout:Int):Int
    fun PassThruWriteMsgs(channelId:Int,pMsg:Array<PassThruMsg>,pNumMsgs:IntByReference,timeout:Int):Int
    fun PassThruStartPeriodicMsg(channelId:Int,pMsg:PassThruMsg,pMsgID:IntByReference,timeInterval:Int):Int
    fun PassThruStopPeriodicMsg(channelId:Int,msgId:Int):Int
    fun PassThruStartMsgFilter(channelId:Int,filterType:Int,pMaskMsg:PassThruMsg?,pPatternMsg:PassThruMsg?,pFlowControlMsg:PassThruMsg?,pFilterID:IntByReference):Int
    fun PassThruStopMsgFilter(channelId:Int,filterId:Int):Int
    fun PassThruIoctl(channelId:Int,ioctlId:Int,pInput:Pointer?,pOutput:Pointer?):Int
    /**
     * The DLL writes the error text into this caller-sized byte array as a C string.
     */
    fun PassThruGetLastError(pErrorDescription:ByteArray):Int
    fun PassThruReadVersion(deviceId:Int,pFirmwareVersion:ByteArray,pDllVersion:ByteArray,pApiVersion:ByteArray):Int

    /**
     * Method names must match the DLL's exported symbols exactly. Stdcall exists only on Windows;
     * elsewhere JNA refuses it, and the library's calls are plain C calls.
     */
    companion object{fun load(path:String):J2534Lib=Native.load(path,J2534Lib::class.java,
        if (Platform.isWindows()) emptyMap<String, Any>() else mapOf(Library.OPTION_CALLING_CONVENTION to Function.C_CONVENTION))}
}
