package com.talvitia.desktop.session

/** Состояние scan'а. */
enum class ScanPhase { IDLE, SCANNING, DONE, FAILED }
