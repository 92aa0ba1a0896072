/*
 * Shows one power request in a modal dialog. A LaunchedEffect keyed on the request id fetches the
 * detail. It stores either the detail or an error text in remembered state, then starts one
 * coroutine per result to fill the image map. RequestDialogBody reads these states on every
 * recomposition and chooses error, loading or full view. For each graph, the image map has three
 * cases: an image, a key with a null value, or no key yet. The save button runs a blocking AWT
 * save dialog, and its status line goes into a message state that the body renders under the
 * graphs.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.LogLibrarySnapshot
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.power.Outcome
import com.talvitia.desktop.power.PowerRequestDetail
import com.talvitia.desktop.power.PowerRequestsState
import com.talvitia.desktop.power.PowerResult
import com.talvitia.desktop.power.PowerStoreState
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.theme.DesktopTheme
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Dialog for one request: loads it by id and shows its results, or an error message if it
 * could not be loaded.
 */
@Composable
fun PowerRequestDialog(
    requestId: Int,
    services: StageSession,
    onDismiss: () -> Unit,
) {
    // All four states are keyed on requestId, so a different id starts again with no detail, no
    // error, an empty image map and no save message.
    val request = remember(requestId) { mutableStateOf<PowerRequestDetail?>(null) }
    val error = remember(requestId) { mutableStateOf<String?>(null) }
    val images = remember(requestId) { mutableStateMapOf<Int, DecodedImage?>() }
    val statusMessage = remember(requestId) { mutableStateOf<String?>(null) }
    // This scope lives as long as the dialog's composition, so the image loads launched in it are
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // The effect runs once per requestId. Each Outcome case either stores the detail or stores one
    // error text, never both.
    LaunchedEffect(requestId) {
        when (val fetched = services.channel.fetch(requestId)) {
            is Outcome.Ok -> {
                writeRequest(request, fetched.value)
                // Each result's image is loaded on its own into the image map.
                for (ref in fetched.value.results) {
                    // The effect does not wait for these loads, and each result's image arrives on
                    // its own and recomposes the body.
                    scope.launch { requestLoaderAction(images, ref, services) }
                }
            }
            Outcome.SignedOut -> writeLabel(error, localize(
                "Войдите в аккаунт, чтобы открыть заявку.",
                "Sign in to open the request."))
            Outcome.AccountUnavailable -> writeLabel(error, localize(
                "Нет связи с сервером аккаунтов. Попробуйте позже.",
                "No connection to the account server. Try again later."))
            Outcome.NetworkError -> writeLabel(error, localize(
                "Нет связи с сервером графиков. Проверьте интернет.",
                "No connection to the graph server. Check the internet."))
            is Outcome.Refused -> writeLabel(error, when (fetched.status) {
                404 -> localize("Заявка не найдена в этом аккаунте.", "The request was not found in this account.")
                else -> localize("Сервер отказал: ${fetched.code}", "The server refused: ${fetched.code}")
            })
        }
    }

    // With the platform default width turned off, the fixed 940dp column sets the dialog's width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .width(940.dp)
                .background(DesktopTheme.surfaceColor, RoundedCornerShape(28.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = localize("Заявка №$requestId", "Request #$requestId"),
                color = DesktopTheme.onSurfaceColor,
                style = MaterialTheme.typography.headlineSmall
            )
            // The weight with fill = false and the 720dp cap let the body take only the height it
            // needs, up to the cap, beside the title and the Close row.
            SubtleScrollColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .heightIn(max = 720.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // userId receives the request id, and the body only uses it as the request number
                // in the saved PNG's default file name.
                RequestDialogBody(
                    requestState = request, labelState = error, graphs = images,
                    messageState = statusMessage, userId = requestId,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                PowerButton(localize("Закрыть", "Close"), onClick = onDismiss)
            }
        }
    }
}

/**
 * Write graph PNG bytes to a file the user picks in an OS save dialog. Returns a status line
 * for the dialog, or null if the user cancelled.
 */
private fun saveGraphPng(bytes: ByteArray, defaultName: String): String? {
    // A null owner frame gives an unowned dialog. Setting it visible blocks here until the user
    // picks a file or cancels, because FileDialog is modal.
    val dialog = FileDialog(null as Frame?,
        localize("Сохранить график PNG", "Save graph PNG"), FileDialog.SAVE)
    dialog.file = defaultName
    dialog.isVisible = true
    // A cancelled dialog has a null file and returns null. saveGraph stores that null, which
    // clears any earlier status line.
    val name = dialog.file ?: return null
    val dir = dialog.directory
    // ".png" is added unless the name already ends with it in any letter case: "graph" becomes
    // "graph.png", and "G.PNG" is kept as it is.
    val fileName = if (name.lowercase().endsWith(".png")) name else "$name.png"
    val target = Path.of(dir, fileName)
    // Any Throwable from the write becomes a status line, so a failed save does not escape the
    // click handler.
    return try {
        Files.write(target, bytes)
        localize("График сохранён: $target", "Graph saved: $target")
    } catch (problem: Throwable) {
        localize("Не удалось сохранить: ${problem.message}", "Could not save: ${problem.message}")
    }
}

/**
 * Saves the graph of a request as a PNG and stores the returned result in [savedPathState].
 */
private fun saveGraph(
    capture: DecodedImage,
    requestNumber: Int,
    graph: PowerResult,
    savedPathState: MutableState<String?>,
) {
    // The default name holds the request number and the graph id: request 12, graph 3 gives
    // "TXSD_request_12_graph_3.png" in English.
    writeMessage(
        savedPathState,
        saveGraphPng(
            capture.bytes,
            localize(
                "TXSD_заявка_${requestNumber}_график_${graph.id}.png",
                "TXSD_request_${requestNumber}_graph_${graph.id}.png",
            ),
        ),
    )
}

/**
 * These inline helpers each read or write one state's value and do nothing else.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readLogLibrary(state: State<LogLibrarySnapshot>) = state.value

@Suppress("NOTHING_TO_INLINE")
private inline fun readStoreState(state: State<PowerStoreState>) = state.value

@Suppress("NOTHING_TO_INLINE")
private inline fun readRequestsState(state: State<PowerRequestsState>) = state.value

@Suppress("NOTHING_TO_INLINE")
private inline fun readText(a1: MutableState<String>) = a1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun writeText(a1: MutableState<String>, s1: String) { a1.value = s1 }

@Suppress("NOTHING_TO_INLINE")
private inline fun readRequest(a1: MutableState<PowerRequestDetail?>) = a1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun writeRequest(a1: MutableState<PowerRequestDetail?>, m1: PowerRequestDetail?) { a1.value = m1 }

@Suppress("NOTHING_TO_INLINE")
private inline fun readLabel(a1: MutableState<String?>) = a1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun writeLabel(a1: MutableState<String?>, s1: String?) { a1.value = s1 }

@Suppress("NOTHING_TO_INLINE")
internal inline fun readMessage(a1: MutableState<String?>) = a1.value

@Suppress("NOTHING_TO_INLINE")
internal inline fun writeMessage(a1: MutableState<String?>, s1: String?) { a1.value = s1 }

/**
 * These helpers pass a log's id, or the given integer, straight to the callback.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun notifyWithEvent(function: (String) -> Unit, h1: SavedLog) {
    function(h1.id)
}

@Suppress("NOTHING_TO_INLINE")
private inline fun notifyWithInteger(function: (Int) -> Unit, integer: Int) {
    function(integer)
}

@Suppress("NOTHING_TO_INLINE")
private inline fun notifyWithArgs(function: (String) -> Unit, h1: SavedLog) {
    function(h1.id)
}

// Тело диалога заявки: автомобиль, графики-результаты и переписка с оператором.
@Composable
internal fun RequestDialogBody(
    requestState: MutableState<PowerRequestDetail?>,
    labelState: MutableState<String?>,
    graphs: SnapshotStateMap<Int, DecodedImage?>,
    messageState: MutableState<String?>,
    userId: Int,
) {
    // An error text is checked before the detail, so an error replaces the whole body even if a
    // detail is present.
    val request = readRequest(requestState)
    if (readLabel(labelState) != null) {
        // The non-null assertion holds because the same state was just checked for null in this
        // composition.
        Text(readLabel(labelState)!!, color = DesktopTheme.onBackgroundColor, fontSize = 14.sp)
        return
    }
    // No error and no detail means the fetch has not finished yet.
    if (request == null) {
        Text(localize("Загружаем заявку…", "Loading the request…"), color = DesktopTheme.surfaceColor, fontSize = 14.sp)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        val vehicle = request.request.carLabel
        Text(if (vehicle.isNotBlank()) vehicle else localize("Автомобиль не указан", "Vehicle not specified"),
            color = DesktopTheme.onSurfaceColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        StatusChip(statusLabel(request.request.status, request.request.statusTitle), request.request.status.toStatusKind())
    }
    // Готовый график — картинка.
    if (request.results.isEmpty()) {
        // With no results this hint is the only graph content, and the loop below draws nothing.
        Text(
            buildAnnotatedString {
                append(localize("Графика пока нет: оператор пришлёт его сюда и в ", "No graph yet: the operator will send it here and to the "))
                appendDownloadLink(localize("мобильное приложение", "mobile app"))
                append(".")
            },
            color = DesktopTheme.surfaceColor, fontSize = 13.sp)
    }
    request.results.forEach { result ->
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null here covers two cases, and containsKey below tells a result that could not be
            // decoded apart from one still loading.
            val graph = graphs[result.id]
            if (result.caption.isNotBlank()) {
                Text(result.caption, color = DesktopTheme.surfaceColor, fontSize = 13.sp)
            }
            if (graph != null) {
                Image(
                    graph.bitmap,
                    result.caption.ifBlank { localize("График", "Graph") },
                    Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                    filterQuality = FilterQuality.High,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The save runs on click with this result's id, and its status line appears
                    // under the graphs through messageState.
                    PowerButton(localize("Скачать PNG", "Download PNG")) {
                        saveGraph(graph, userId, result, messageState)
                    }
                    Text(
                        localize(
                            "${graph.bitmap.width}×${graph.bitmap.height} — исходный файл оператора",
                            "${graph.bitmap.width}×${graph.bitmap.height} — the operator's original file",
                        ),
                        color = DesktopTheme.primaryColor, fontSize = 12.sp)
                }
            } else if (graphs.containsKey(result.id)) {
                // The key is present with a null image, so this result will not show here and the
                // user is pointed to the mobile app.
                Text(
                    buildAnnotatedString {
                        append(localize("Файл результата не открывается на компьютере — откройте его в ",
                            "The result file does not open on a computer — open it in the "))
                        appendDownloadLink(localize("мобильном приложении", "mobile app"))
                        append(".")
                    },
                    color = DesktopTheme.primaryColor, fontSize = 12.sp)
            } else {
                // No key yet means this result's load is still running, so a fixed 120dp
                // placeholder holds its place.
                Box(
                    Modifier.fillMaxWidth()
                        .height(120.dp)
                        .background(DesktopTheme.surfaceColor, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(localize("Загружаем график…", "Loading the graph…"), color = DesktopTheme.surfaceColor, fontSize = 12.sp)
                }
            }
        }
    }
    // The same messageState is passed to saveGraph, so its text appears here below the graphs.
    val message = readMessage(messageState)
    // The message stays null until the first save attempt, and a cancelled save sets it back to
    // null.
    if (message != null) {
        Text(message, color = DesktopTheme.surfaceColor, fontSize = 12.sp)
    }
    // Переписка с оператором. Десктоп — только чтение (ответить можно в мобильном приложении).
    if (request.messages.isNotEmpty()) {
        Hairline()
        Text(localize("Переписка", "Messages"), color = DesktopTheme.onSurfaceColor,
            fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Operator messages and the user's own messages differ only in their background and author
        // colours.
        request.messages.forEach { message ->
            Column(
                Modifier.fillMaxWidth()
                    .background(
                        if (message.fromOperator) DesktopTheme.secondaryColor else DesktopTheme.surfaceColor,
                        RoundedCornerShape(10.dp),
                    )
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                val author = if (message.fromOperator) localize("Оператор", "Operator") else localize("Вы", "You")
                // A createdAt of 0 or less leaves out the timestamp, so the header is just the
                // author. Otherwise " · " and the date and time in the dialog's pattern are
                // appended.
                val stamp = if (message.createdAt > 0)
                    " · " + dateFormatter.format(Instant.ofEpochSecond(message.createdAt)) else ""
                Text(author + stamp,
                    color = if (message.fromOperator) DesktopTheme.primaryVariantColor else DesktopTheme.surfaceColor,
                    fontSize = 11.sp)
                Text(message.text, color = DesktopTheme.onSurfaceColor, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        Text(
            buildAnnotatedString {
                append(localize("Ответить оператору можно в ", "You can reply to the operator in the "))
                appendDownloadLink(localize("мобильном приложении", "mobile app"))
                append(".")
            },
            color = DesktopTheme.primaryColor, fontSize = 12.sp)
    }
}

/**
 * This formatter is private to this file and uses the same pattern and system zone as the side
 * panel's formatter.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())
