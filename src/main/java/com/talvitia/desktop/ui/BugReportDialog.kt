/*
 * Shows a modal where the user writes a problem description and sends it with the current session
 * log through a bug report client. Three remembered values drive the dialog: the description text,
 * a sending flag and the last send result. Pressing Send sets the flag, launches a coroutine that
 * takes a log snapshot and calls the client, then stores the result. `describeSendState` turns
 * that result into a localized message. A `Sent` result replaces the form with a thank-you text
 * and a single Close button.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.bugreport.BugReportClient
import com.talvitia.desktop.bugreport.BugReportResult
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.NamedBytes
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.launch

/** Phrase for a [BugReportResult] shown to the user. */
internal fun describeSendState(state: BugReportResult): String = when (state) {
    is BugReportResult.Sent -> localize(
        ru = "Спасибо за предоставленную информацию, мы обработаем её в ближайшее время (отчёт №${state.reportId})",
        en = "Thank you for the information, we will look into it shortly (report #${state.reportId})",
    )
    // `NoLog`, `TooLarge` and `RateLimited` are matched by identity without `is`, so each has a
    // fixed message with no fields; only `Sent` embeds data, its report id.
    BugReportResult.NoLog -> localize(
        ru = "Журнал текущей сессии недоступен. Перезапустите приложение и повторите",
        en = "The current session log is unavailable. Restart the app and try again",
    )
    BugReportResult.TooLarge -> localize(
        ru = "Журнал слишком большой для отправки",
        en = "The log is too large to send",
    )
    BugReportResult.RateLimited -> localize(
        ru = "Слишком много попыток. Повторите через минуту",
        en = "Too many attempts. Try again in a minute",
    )
    // `Network` and any `Failed` value share one message, so whatever a `Failed` carries is not
    // shown to the user.
    BugReportResult.Network, is BugReportResult.Failed -> localize(
        ru = "Не удалось отправить. Проверьте соединение.",
        en = "Could not send. Check the connection.",
    )
}

/**
 * Modal for sending a bug report together with the current session log.
 */
@Composable
fun BugReportDialog(
    client: BugReportClient,
    snapshot: () -> NamedBytes?,
    logName: String?,
    onClose: () -> Unit,
) {
    // The state is kept across recompositions only while the dialog stays in composition, so
    // reopening the dialog starts with an empty form.
    var description by remember { mutableStateOf("") }
    // This flag is true from the Send click until `client.send` returns. It disables the text
    // field, the Send and Cancel buttons and outside dismissal.
    var sending by remember { mutableStateOf(false) }
    // A null value means no message is shown. Typing or pressing Send resets it to null, so an old
    // error does not stay next to new input.
    var sendState by remember { mutableStateOf<BugReportResult?>(null) }
    val scope = rememberCoroutineScope()

    // This value is derived again on every recomposition. Once a `Sent` result arrives, every
    // branch below switches to the confirmation view.
    val sent = sendState is BugReportResult.Sent
    // Ignore outside-tap dismissal while a send is in flight.
    val dismiss: () -> Unit = { if (!sending) onClose() }

    // Both outside taps and the Escape key go through `dismiss`, so neither closes the dialog
    // during an upload.
    AlertDialog(
        onDismissRequest = dismiss,
        containerColor = DesktopTheme.primaryVariantColor,
        title = {
            Text(text = localize(ru = "Баг-репорт", en = "Bug report"))
        },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 420.dp, max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (sent) {
                    // The `!!` holds here because `sent` is true only when `sendState` is a
                    // non-null `Sent`.
                    Text(
                        text = describeSendState(sendState!!),
                        color = DesktopTheme.onSurfaceColor,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                } else {
                    Text(
                        text = localize(
                            ru = "Вы отправляете баг-репорт команде AcmeDiag. Кратко опишите суть проблемы или пожелания.",
                            en = "You are sending a bug report to the AcmeDiag team. Briefly describe the problem or your suggestion.",
                        ),
                        color = DesktopTheme.onErrorColor,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                    // `take(4000)` cuts longer input, including pasted text, to its first 4000
                    // characters.
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it.take(4000); sendState = null },
                        enabled = !sending,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(text = localize(ru = "Опишите проблему", en = "Describe the problem"))
                        },
                        maxLines = 8,
                        minLines = 4,
                        colors = accountTextFieldColors(),
                    )
                    // Tell the user the session log is attached to the report.
                    Text(
                        text = (localize(
                            ru = "К отчёту будет приложен журнал текущей сессии",
                            en = "The current session log will be attached to the report",
                        ) + (if (logName != null) ": $logName" else "")) +
                            localize(
                                ru = ". В нём есть сведения о подключении, адаптере и автомобиле, включая VIN.",
                                en = ". It contains connection, adapter and vehicle details, including the VIN.",
                            ),
                        color = DesktopTheme.onErrorColor,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                    // This block sits in the not-sent branch, so only failure results such as
                    // `TooLarge` or `Network` show up here, below the form.
                    sendState?.let {
                        Text(
                            text = describeSendState(it),
                            color = DesktopTheme.dividerColor,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (sent) {
                PowerButton(
                    title = localize(ru = "Закрыть", en = "Close"),
                    primary = true,
                    onClick = onClose,
                )
            } else {
                // While a send runs, the same button shows "Sending…" in place of "Send" and stays
                // disabled.
                val label = if (sending)
                    localize(ru = "Отправка…", en = "Sending…")
                else
                    localize(ru = "Отправить", en = "Send")
                // The button is enabled only for a description with non-whitespace content. For
                // example, "   " keeps it disabled. `!sending` prevents a second send from
                // starting while one is still running.
                PowerButton(
                    title = label,
                    enabled = description.isNotBlank() && !sending,
                    primary = true,
                    onClick = {
                        sending = true
                        sendState = null
                        scope.launch {
                            // `snapshot()` runs at click time, so the log is captured when the
                            // user sends, not when the dialog opens. It may be null, and that null
                            // goes to `client.send` as is.
                            val result = client.send(snapshot(), description)
                            // The coroutine uses the dialog's remembered scope, so if the dialog
                            // leaves composition mid-send, the upload is cancelled and these lines
                            // do not run.
                            sending = false
                            // Storing a `Sent` result flips `sent` to true. Any other result keeps
                            // the form open and shows its message, so the user can edit the text
                            // and retry.
                            sendState = result
                        }
                    },
                )
            }
        },
        dismissButton = {
            if (!sent) {
                // Cancel is disabled while a report is uploading.
                PowerButton(
                    title = localize(ru = "Отмена", en = "Cancel"),
                    enabled = !sending,
                    onClick = onClose,
                )
            }
        },
    )
}
