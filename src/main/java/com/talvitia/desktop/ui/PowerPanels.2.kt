package com.talvitia.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.LogLibrarySnapshot
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.power.Outcome
import com.talvitia.desktop.power.PowerRequestsState
import com.talvitia.desktop.power.PowerStoreState
import com.talvitia.desktop.power.RequestDetail
import com.talvitia.desktop.power.StageSession
import kotlinx.coroutines.launch
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val dateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())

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
    // Every state holder here is keyed on requestId, so a new id starts with an empty request,
    // error, image map and status instead of showing the previous request's data.
    val request = remember(requestId) { mutableStateOf<RequestDetail?>(null) }
    val error = remember(requestId) { mutableStateOf<String?>(null) }
    val images = remember(requestId) { mutableStateMapOf<Int, DecodedImage>() }
    val statusMessage = remember(requestId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on requestId: a new id cancels an unfinished fetch and starts another.
    LaunchedEffect(requestId) {
        when (val fetched = services.channel.fetch(requestId)) {
            is Outcome.Ok -> {
                setRequestState(request, fetched.value)
                // Each result's image is loaded on its own into the image map.
                for (ref in fetched.value.results) {
                    // These loads run in the composition's scope, not the effect's, so they are
                    // not cancelled when requestId changes. They stop only when the dialog leaves
                    // composition, and they write into the map captured at launch, not the new
                    // id's map.
                    scope.launch { RequestLoaderAction(images, ref, services) }
                }
            }
            Outcome.SignedOut -> setPanelText(error, localize(
                "Войдите в аккаунт, чтобы открыть заявку.",
                "Sign in to open the request."))
            Outcome.AccountUnavailable -> setPanelText(error, localize(
                "Нет связи с сервером аккаунтов. Попробуйте позже.",
                "No connection to the account server. Try again later."))
            Outcome.NetworkError -> setPanelText(error, localize(
                "Нет связи с сервером графиков. Проверьте интернет.",
                "No connection to the graph server. Check the internet."))
            is Outcome.Refused -> setPanelText(error, when (fetched.status) {
                // Only 404 gets its own text. Any other refusal shows the server's code.
                404 -> localize("Заявка не найдена в этом аккаунте.", "The request was not found in this account.")
                else -> localize("Сервер отказал: ${fetched.code}", "The server refused: ${fetched.code}")
            })
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        drawRequestContent(
            requestId = requestId, request = request, error = error, images = images,
            statusMessage = statusMessage, onDismiss = onDismiss,
        )
    }
}

/**
 * Write graph PNG bytes to a file the user picks in an OS save dialog. Returns a status line
 * for the dialog, or null if the user cancelled.
 */
private fun saveGraphPng(bytes: ByteArray, defaultName: String): String? {
    val dialog = FileDialog(null as Frame?,
        localize("Сохранить график PNG", "Save graph PNG"), FileDialog.SAVE)
    dialog.file = defaultName
    // An AWT FileDialog is modal, so this call blocks until the user picks a file or cancels.
    dialog.isVisible = true
    // A null file means the user cancelled.
    val name = dialog.file ?: return null
    val dir = dialog.directory
    // The suffix check ignores case, so "graph" becomes "graph.png" while "Graph.PNG" is kept.
    val fileName = if (name.lowercase().endsWith(".png")) name else "$name.png"
    val target = Path.of(dir, fileName)
    return try {
        // With no open options, this creates the file or truncates and overwrites an existing one.
        Files.write(target, bytes)
        localize("График сохранён: $target", "Graph saved: $target")
    } catch (problem: Throwable) {
        localize("Не удалось сохранить: ${problem.message}", "Could not save: ${problem.message}")
    }
}

@Suppress("NOTHING_TO_INLINE")
private inline fun readLogLibrary(l1: State<LogLibrarySnapshot>) = l1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun readStoreState(l1: State<PowerStoreState>) = l1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun readRequestsState(l1: State<PowerRequestsState>) = l1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun readBoolean(a1: MutableState<Boolean>) = a1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun writeBoolean(a1: MutableState<Boolean>, z: Boolean) { a1.value = z }

@Suppress("NOTHING_TO_INLINE")
private inline fun readText(a1: MutableState<String>) = a1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun writeText(a1: MutableState<String>, s1: String) { a1.value = s1 }

@Suppress("NOTHING_TO_INLINE")
private inline fun readRequest(a1: MutableState<RequestDetail?>) = a1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun writeRequest(a1: MutableState<RequestDetail?>, m1: RequestDetail?) { a1.value = m1 }

@Suppress("NOTHING_TO_INLINE")
private inline fun readLabel(a1: MutableState<String?>) = a1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun writeLabel(a1: MutableState<String?>, s1: String?) { a1.value = s1 }

@Suppress("NOTHING_TO_INLINE")
private inline fun readMessage(a1: MutableState<String?>) = a1.value

@Suppress("NOTHING_TO_INLINE")
private inline fun writeMessage(a1: MutableState<String?>, s1: String?) { a1.value = s1 }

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
