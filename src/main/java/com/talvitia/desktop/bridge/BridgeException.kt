/*
 * IOException subtype with an optional cause, thrown when bridge startup fails.
 */
package com.talvitia.desktop.bridge

import java.io.IOException

class BridgeException(message: String, cause: Throwable? = null) : IOException(message, cause)
