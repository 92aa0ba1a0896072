/*
 * Lists the five states a connection can be in.
 */
package com.talvitia.desktop.session

enum class ConnectionState { Disconnected, Connecting, Connected, Reconnecting, Failed }
