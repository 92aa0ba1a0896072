/*
 * Names the three screens the desktop UI can be on: main, form and reports.
 */
package com.talvitia.desktop.ui

internal enum class Screen { MAIN, FORM, REPORTS }
