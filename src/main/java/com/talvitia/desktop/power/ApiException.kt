/*
 * An error holding an HTTP status and a code string, with the code also used as the message.
 */
package com.talvitia.desktop.power

class ApiException(val status:Int, val code:String):Exception(code)
