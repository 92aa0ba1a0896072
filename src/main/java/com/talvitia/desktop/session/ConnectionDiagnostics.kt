/*
 * Holds three connection flags: both searches on, isolated bridge off.
 */
package com.talvitia.desktop.session

data class ConnectionDiagnostics(
  val standardSearch: Boolean = true,
  val enhancedSearch: Boolean = true,
  val isolatedBridge: Boolean = false,
)
