/*
 * Shows a folder button that opens a searchable dropdown of saved logs so the user can switch the
 * current log. The list is recomputed on each recomposition from logs and the typed query, newest
 * first. Choosing an entry closes the menu and reports its id through onSelect only when it
 * differs from currentId.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.locale.localize as ui
import com.talvitia.desktop.log.RecordingStatus
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.session.NumberText.formatOneDecimal as formatValue
import com.talvitia.desktop.theme.DesktopTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun LogSelector(logs: List<SavedLog>, currentId: String, onSelect: (String) -> Unit) {
    // Menu visibility; the button sets it true, and dismissal or any item click sets it false.
    var expanded by remember { mutableStateOf(false) }
    // Kept by remember, so the typed filter is still there when the menu is reopened.
    var query by remember { mutableStateOf("") }
    Box {
        IconButton(onClick = { expanded = true }) { Icon(Icons.Filled.Folder, contentDescription = null) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.width(480.dp)) {
            OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), placeholder = { Text(ui("Имя или VIN", "Name or VIN")) }, singleLine = true)
            // Case-insensitive substring match on file name or VIN; an empty query matches every
            // log because contains("") is true. Sorting compares b to a, so larger recordedAt
            // values (newer) come first.
            val filtered = logs.filter {
                it.fileName.contains(query, ignoreCase = true) ||
                    it.vin.contains(query, ignoreCase = true)
            }.sortedWith { a, b ->
                b.recordedAt.compareTo(a.recordedAt)
            }
            SubtleScrollColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                // Items for missing files or logs still recording are disabled; clicking the
                // current log only closes the menu.
                filtered.forEach { log ->
                DropdownMenuItem(text = {
                    Column {
                        // The current log gets a check mark and a distinct color.
                        Text((if (log.id == currentId) "✓ " else "") + log.fileName, color = if (log.id == currentId) DesktopTheme.onPrimaryColor else DesktopTheme.onSurfaceColor, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
                        // listOfNotNull drops absent parts, so the line is the date, the duration
                        // in seconds and then any simulation tag or status, joined by " · ". Only
                        // one status shows: missing wins over recording, and recording wins over
                        // interrupted.
                        Text(listOfNotNull(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(Instant.ofEpochMilli(log.recordedAt).atZone(ZoneId.systemDefault())), ui("${formatValue(log.durationSeconds)} с", "${formatValue(log.durationSeconds)} s"), if (log.simulation) ui("ИМИТАЦИЯ", "SIMULATION") else null, if (log.missing) ui("Файл отсутствует", "File missing") else if (log.status == RecordingStatus.RECORDING) ui("Идёт запись", "Recording") else if (log.status == RecordingStatus.INTERRUPTED) ui("Прерван", "Interrupted") else null).joinToString(" · "), color = DesktopTheme.onErrorColor, style = MaterialTheme.typography.bodySmall)
                    }
                }, onClick = { expanded = false; if (log.id != currentId) onSelect(log.id) }, enabled = !log.missing && log.status != RecordingStatus.RECORDING)
            }
            // Shown inside the scroll column when nothing matches the query.
            if (filtered.isEmpty()) Text(ui("Логи не найдены", "No logs found"), Modifier.padding(16.dp), color = DesktopTheme.onErrorColor)
            }
        }
    }
}
