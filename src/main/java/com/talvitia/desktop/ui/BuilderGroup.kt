/*
 * Pairs a lookup key with a display title for one builder group.
 */
package com.talvitia.desktop.ui

data class BuilderGroup(val key: String, val title: String)
