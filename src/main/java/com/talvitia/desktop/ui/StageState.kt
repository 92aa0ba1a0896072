package com.talvitia.desktop.ui

/**
 * Ordinal and compareTo follow declaration order, with WAITING first and STOPPED last.
 */
enum class StageState { WAITING, RUNNING, DONE, STOPPED }
