package com.talvitia.desktop.session

/** Состояние scan'а. */
enum class ScanState { IDLE, SCANNING, DONE, FAILED }
