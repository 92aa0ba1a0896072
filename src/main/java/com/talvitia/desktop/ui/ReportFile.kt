/*
 * Pairs a report path with its modified time; fileName is recomputed on each read.
 */
package com.talvitia.desktop.ui

import java.nio.file.Path

internal class ReportFile(val path: Path, val modified: Long) {
    val fileName: String get() = path.fileName.toString()
}
