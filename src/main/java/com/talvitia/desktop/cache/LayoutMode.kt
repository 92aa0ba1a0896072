/*
 * Enumerates three layout modes in the order NORMAL, WIDE, FULL.
 */
package com.talvitia.desktop.cache

enum class LayoutMode { NORMAL, WIDE, FULL }
