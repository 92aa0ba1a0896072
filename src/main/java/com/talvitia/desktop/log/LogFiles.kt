/*
 * Helpers for the log catalog and CSV files. One reads a catalog property and fails with an error
 * when it is absent. One counts CSV columns while honouring quotes. One reads the last usable
 * number from the first column near the end of a file, returning 0.0 on any failure.
 */
package com.talvitia.desktop.log

import java.io.RandomAccessFile
import java.nio.file.Path
import java.util.Properties
import kotlin.math.min

internal object LogFiles {
    fun readRequiredProperty(properties: Properties, key: String): String =
        properties.getProperty(key)
            ?: error("The log catalog is incomplete. CSV files have not been changed.")

    fun countColumns(line: String): Int {
        var quoted = false
        var columns = 1
        line.forEach { character ->
            when {
                // Commas inside quotes are not counted, so a,"b,c",d gives 3; a doubled quote
                // toggles twice and leaves the state unchanged.
                character == '"' -> quoted = !quoted
                character == ',' && !quoted -> columns++
            }
        }
        return columns
    }

    fun readLastValue(path: Path): Double = path.readLastNumber()

    private fun Path.readLastNumber(): Double = runCatching {
        RandomAccessFile(toFile(), "r").use { file ->
            val tail = min(file.length(), 65_536L).toInt()
            val start = file.length() - tail
            val bytes = ByteArray(tail)
            file.seek(start)
            file.readFully(bytes)
            // When the read starts mid-file, the first line may be partial, so it is dropped.
            // Lines are then scanned from the end, and the first finite, non-negative first cell
            // wins.
            bytes.decodeToString().lineSequence().toList()
                .let { lines -> if (start > 0) lines.drop(1) else lines }
                .asReversed()
                .firstNotNullOfOrNull { line ->
                    line.substringBefore(',').trim().toDoubleOrNull()
                        ?.takeIf { it.isFinite() && it >= 0 }
                }
        } ?: 0.0
    }.getOrDefault(0.0)
}
