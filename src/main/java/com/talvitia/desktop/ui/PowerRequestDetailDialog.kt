/*
 * Shows a modal dialog for one power request. It keeps the loaded request, a label, a list of
 * result strings and a message text in remembered Compose state, and fetches the request from the
 * StageSession in an effect keyed on the id. That state goes to drawRequest, which shows a loading
 * line until the fetch sets the request, then the description and results.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.power.RequestDetail
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.theme.DesktopTheme
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The zone lets it format an Instant, which has no zone of its own, so one instant prints as
 * different clock times on machines in different zones.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())

@Composable
private fun PowerRequestDialog(requestId: Int, session: StageSession, onClose: () -> Unit) {
    // Keyed on requestId, so a new id starts again from null and the loading line shows until that
    // request arrives.
    val requestState = remember(requestId) { mutableStateOf<RequestDetail?>(null) }
    val label = remember { mutableStateOf("") }
    val results = remember { mutableStateListOf<String>() }
    val messageValue = remember { mutableStateOf("") }
    // Restarts whenever requestId changes, cancelling any load still running for the previous id.
    LaunchedEffect(requestId) {
        requestState.value = session.openRequest(requestId)
    }
    Dialog(onDismissRequest = onClose) {
                drawRequest(
                    requestState = requestState,
                    messageState = messageValue,
                    results = results,
                    labelState = label,
                    requestId = requestId
                )
    }
}

@Composable
private fun drawRequest(requestState: MutableState<RequestDetail?>, messageState: MutableState<String>, results: SnapshotStateList<String>, labelState: MutableState<String>, requestId: Int) {
    val value = requestState.value
    // Null means the fetch has not finished yet.
    if (value == null) {
        Text(
            text = localize("Загрузка заявки…", "Loading request…"),
            color = DesktopTheme.onSurfaceColor
        )
    } else {
        val description = value.richDescription
        // A null or whitespace-only description draws nothing, leaving only the results.
        if (description != null && !description.isBlank()) {
            ChatMessageText(description, labelState)
        }
        // Reading the snapshot list here recomposes this body whenever an entry is added or
        // removed.
        results.forEach { result ->
            Text(
                text = result,
                color = DesktopTheme.onSurfaceColor
            )
        }
    }
}
