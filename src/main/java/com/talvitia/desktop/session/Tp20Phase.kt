/*
 * Stages a TP2.0 scan can be in, as its snapshot holds them.
 */
package com.talvitia.desktop.session

enum class Tp20Phase { IDLE, SCANNING, DONE, NO_ANSWER, FAILED }
