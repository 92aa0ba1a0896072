/*
 * Names the four states a scan can report, with IDLE first by ordinal.
 */
package com.talvitia.desktop.ui

enum class ScanState {
    IDLE, SCANNING, FOUND, NO_ANSWER
}
