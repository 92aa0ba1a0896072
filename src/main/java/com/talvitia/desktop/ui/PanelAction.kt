/*
 * Lists panel requests: start, stop, or no action.
 */
package com.talvitia.desktop.ui

enum class PanelAction {
    START,
    STOP,
    NONE
}
