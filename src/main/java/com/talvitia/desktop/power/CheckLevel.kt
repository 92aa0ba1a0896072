/*
 * Defines the three levels that each PowerCheck remark carries.
 */
package com.talvitia.desktop.power

enum class CheckLevel { OK, WARN, NOTE }
