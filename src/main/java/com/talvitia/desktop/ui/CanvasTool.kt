/*
 * Lists the three canvas interaction modes: cursor, pan and select.
 */
package com.talvitia.desktop.ui

enum class CanvasTool { CURSOR, PAN, SELECT }
