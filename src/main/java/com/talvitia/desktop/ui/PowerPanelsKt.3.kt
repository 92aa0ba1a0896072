package com.talvitia.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.power.RequestDetail
import com.talvitia.desktop.theme.DesktopTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Тело диалога заявки: автомобиль, графики-результаты и переписка с оператором.
@Composable
internal fun RequestDialogBody(
    requestState: MutableState<RequestDetail?>,
    labelState: MutableState<String?>,
    graphs: SnapshotStateMap<String, DecodedImage?>,
    messageState: MutableState<String?>,
    userId: Int,
) {
    val request = readRequest(requestState)
    // A non-null label replaces the whole body, even when a request is already loaded, so it is
    // checked before the request.
    if (readLabel(labelState) != null) {
        Text(readLabel(labelState)!!, color = DesktopTheme.onBackgroundColor, fontSize = 14.sp)
        return
    }
    // A null request without a label means the request is still loading.
    if (request == null) {
        Text(localize("Загружаем заявку…", "Loading the request…"), color = DesktopTheme.surfaceColor, fontSize = 14.sp)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        val vehicle = request.request.text
        // A blank vehicle text shows a placeholder instead of an empty line.
        Text(if (vehicle.isNotBlank()) vehicle else localize("Автомобиль не указан", "Vehicle not specified"),
            color = DesktopTheme.onSurfaceColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        PowerSteps(stepsList(request.request.caption, request.request.type), sketchState(request.request.caption))
    }
    // Готовый график — картинка.
    if (request.results.isEmpty()) {
        Text(
            buildAnnotatedString {
                append(localize("Графика пока нет: оператор пришлёт его сюда и в ", "No graph yet: the operator will send it here and to the "))
                appendHighlighted(localize("мобильное приложение", "mobile app"))
                append(".")
            },
            color = DesktopTheme.surfaceColor, fontSize = 13.sp)
    }
    request.results.forEach { result ->
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val graph = graphs[result.id]
            if (result.caption.isNotBlank()) {
                Text(result.caption, color = DesktopTheme.surfaceColor, fontSize = 13.sp)
            }
            if (graph != null) {
                // A blank caption falls back to a generic "Graph" content description.
                Image(
                    graph.bitmap,
                    result.caption.ifBlank { localize("График", "Graph") },
                    Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                    filterQuality = FilterQuality.High,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    PanelButton(localize("Скачать PNG", "Download PNG")) {
                        saveGraphFile(graph, userId, result, messageState)
                    }
                    // Shows the decoded bitmap's pixel size, for example 1600×900.
                    Text(
                        localize(
                            "${graph.bitmap.width}×${graph.bitmap.height} — исходный файл оператора",
                            "${graph.bitmap.width}×${graph.bitmap.height} — the operator's original file",
                        ),
                        color = DesktopTheme.primaryColor, fontSize = 12.sp)
                }
            } else if (graphs.containsKey(result.id)) {
                Text(
                    buildAnnotatedString {
                        append(localize("Файл результата не открывается на компьютере — откройте его в ",
                            "The result file does not open on a computer — open it in the "))
                        appendHighlighted(localize("мобильном приложении", "mobile app"))
                        append(".")
                    },
                    color = DesktopTheme.primaryColor, fontSize = 12.sp)
            } else {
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
    // The same messageState is passed to saveGraphFile, so its text appears here below the graphs.
    val message = readMessage(messageState)
    if (message != null) {
        Text(message, color = DesktopTheme.surfaceColor, fontSize = 12.sp)
    }
    // Переписка с оператором. Десктоп — только чтение (ответить можно в мобильном приложении).
    if (request.messages.isNotEmpty()) {
        Hairline()
        Text(localize("Переписка", "Messages"), color = DesktopTheme.onSurfaceColor,
            fontSize = 14.sp, fontWeight = FontWeight.Bold)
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
                // A createdAt of zero or less is treated as having no time, so no " · date" suffix
                // is shown. Positive values are read as epoch seconds.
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
                appendHighlighted(localize("мобильном приложении", "mobile app"))
                append(".")
            },
            color = DesktopTheme.primaryColor, fontSize = 12.sp)
    }
}

/**
 * The zone is read once when this file's properties are initialised. Changing the system time zone
 * later does not affect times that are already shown.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())
