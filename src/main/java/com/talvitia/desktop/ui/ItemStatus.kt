/*
 * Defines five fixed item status values; their declaration order sets each ordinal.
 */
package com.talvitia.desktop.ui

enum class ItemStatus { DRAFT, SENT, DONE, WAIT, MUTED }
