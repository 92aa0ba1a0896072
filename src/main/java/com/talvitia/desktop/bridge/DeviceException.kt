/*
 * Exception that carries only a message and no cause.
 */
package com.talvitia.desktop.bridge

class DeviceException(message: String) : Exception(message)
