/*
 * Holds a MIL on/off flag together with a DTC count.
 */
package com.talvitia.desktop.session

data class MilStatus(val milOn: Boolean, val dtcCount: Int)
