/*
 * Builds the Compose pieces shown when a power run ends: the stop dialog's body and buttons, a
 * status title, a results card, and mappings from raw status strings to Russian labels and
 * StatusKind values. Each piece reads PowerRunFinished.status to choose what to show, and the card
 * also reads the measured fields of PowerRunSummary. hasBuildSecret is a three-state MutableState
 * shared by the dialog body and the card: null while the check runs, then true or false. The build
 * button hands the run's requestId to the caller.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.power.AccelerationAnalyzer
import com.talvitia.desktop.power.PowerRunSummary
import com.talvitia.desktop.power.RequestRecord
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.PowerRunFinished
import com.talvitia.desktop.theme.DesktopTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Pattern day.month.year hour:minute; the zone is attached so an Instant, which carries no zone,
 * can be formatted in the machine's local time.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    .withZone(ZoneId.systemDefault())

@Composable
private fun StopDialogContent(
    summary: PowerRunFinished,
    buildRequested: MutableState<Boolean>,
    session: DiagnosticController,
    onClose: () -> Unit,
    hasBuildSecret: MutableState<Boolean?>,
) {
    Padding(all = 12.dp) {
        // Branch order matters: a failed simulation shows its error text even while hasBuildSecret
        // is still null.
        when {
            summary.status == AndroidPowerStatus.SIMULATION_FAILED -> {
                DialogText(localize("Замеры ускорения показали ошибки. Проверьте авто и повторите тест.", "Acceleration checks failed. Check the car and run the test again."))
            }

            // Null means the permission check has not answered yet, so a loading text stands in
            // for the result text.
            hasBuildSecret.value == null -> {
                LoadingIndicator("Проверка…")
            }

            else -> {
                // True tells the user to finish the test and send results. False says results were
                // saved but key building needs the key-build permission.
                DialogText(if (hasBuildSecret.value == true) {
                     localize("Замеры выполнены успешно. Завершите тест для отправки результатов.", "Acceleration checks succeeded. Finish the test to send the results.")
                } else {
                     localize("Результаты переданы. Сборка ключа доступна только пользователю с разрешением ключей.", "Results were saved. Key build is available only to users with key-build permission.")
                })
            }
        }
    }
}

@Composable
private fun PowerStopDialogButtons(summary: PowerRunFinished, onClose: () -> Unit, onBuild: (String) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only SUCCEEDED offers the build action. SIMULATION_FAILED and any other status leave
        // Close as the only button.
        if (summary.status == AndroidPowerStatus.SUCCEEDED) {
            TextButton(onClick = { onBuild(summary.requestId) }) {
                Text(localize("Собрать ключ", "Build key"))
            }
        }
        TextButton(onClick = onClose) {
            Text(localize("Закрыть", "Close"))
        }
    }
}

@Composable
private fun RunStatusTitle(summary: PowerRunFinished) {
    LabelText("Статус теста")
    
    // The success green and plain red depend on the same check as the title text, so the text and
    // its colour always agree.
    TitleText(
        text = if (summary.status == AndroidPowerStatus.SUCCEEDED) "Тест завершён успешно" else "Замеры ускорения показали ошибки",
        color = if (summary.status == AndroidPowerStatus.SUCCEEDED) Color(0xFF16A34A) else Color.Red,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
    
    // Any status other than SUCCEEDED gets the retry hint. Only SIMULATION_FAILED adds the
    // analyzer's warning list below it.
    if (summary.status != AndroidPowerStatus.SUCCEEDED) {
        bodyText("Проверьте авто и повторите тест.")
    }
    
    if (summary.status == AndroidPowerStatus.SIMULATION_FAILED) {
        bodyText(AccelerationAnalyzer.warningText(summary.checks), color = Color.Red)
    }
}

@Composable
private fun RunDetailsContent(
    summary: PowerRunFinished,
    runSummary: PowerRunSummary,
    simulationWithoutWarnings: Boolean,
    hasBuildSecret: MutableState<Boolean?>,
) {
    Card(
        padding = 12.dp,
        modifier = Modifier.fillMaxWidth()
    ) {

        SectionText("Результаты теста")

        bodyText("Тест занял: ${runSummary.durationSeconds} с")

        val speed = runSummary.targetSpeedMaxKph
        // Trailing zeros are trimmed only when the text has a dot: "120.50" becomes "120.5",
        // "120.00" becomes "120", and "100" is left alone. A null speed shows a dash.
        bodyText("Проверено до скорости: ${speed?.formatDecimal()?.let { if (it.contains('.')) it.trimEnd('0').trimEnd('.') else it } ?: "—"} км/ч")

        val distance = runSummary.distanceTotalM
        // toInt truncates rather than rounds, so 412.9 m is shown as 412.
        bodyText("Дистанция теста: ${distance?.toInt()} м")

        if (runSummary.tractionLimited > 0) {
            bodyText("Полный газ без спина: ${runSummary.tractionLimited} раз")
        }

        // The average line appears only when the value exists and its formatter returns text. The
        // 100-200 line below follows the same rule.
        runSummary.averageAccelaration0To100?.formatMeasuredSeconds()?.let { average ->
            bodyText("Средний 0-100: $average c")
        }

        runSummary.averageAccelaration100To200?.formatMeasuredSeconds()?.let { average ->
            bodyText("Средний 100-200: $average с")
        }

        if (runSummary.revisionAttempts > 0) {
            bodyText("Попыток коррекции: ${runSummary.revisionAttempts}")
        }

        if (runSummary.accelerationAttemptsWithRpmCorrection > 0) {
            bodyText("Коррекций оборотов: ${runSummary.accelerationAttemptsWithRpmCorrection}")
        }

        // The history hint appears when there were no warnings and the permission is not
        // confirmed, which also covers the null state while the check runs.
        if (simulationWithoutWarnings && hasBuildSecret.value != true) {
            bodyText("Полная история замеров доступна только в статус-комнате RACE по номеру заявки.")
        }

        // A build result exists only after a build was requested. Its warning line is skipped when
        // the warning is blank.
        summary.buildResult?.let { result ->
            bodyText("Сборка ключа: ${result.status}")
            if (result.warning.isNotBlank()) bodyText(result.warning, color = ErrorRed)
        }
    }
}

/**
 * Maps known status codes to Russian labels. An unknown code is returned unchanged. For
 * diagnostic_slot_ready the label depends on diagnosticMode, and the null default gives the rework
 * label.
 */
private fun statusLabel(status: String, diagnosticMode: String? = null): String = when (status) {
    "direct_select_pending" -> "Отправлено"
    "diagnostic_slot_ready" ->
        if (diagnosticMode == "diagnosis") "Диагностика запущена" else "Получена на переделку"
    "sent", "client_notified" -> "Получена пользователем"
    "base_diagnosed" -> "Диагностирована"
    "selected" -> "Во вкладке управления рейсом"
    "building", "first_circle_done" -> "Тест идёт"
    "ready", "finished" -> "Готова"
    "cancelled" -> "Отменена"
    "paused" -> "Приостановлена"
    "started" -> "Поставлена дилером RACE"
    "cleaned" -> "Убрана с реле"
    else -> status
}

/**
 * Groups the same codes into display kinds: finished states are Success, active ones are Active,
 * and any code not listed, including sent or selected, falls back to Info.
 */
private fun String.toStatusKind(): StatusKind = when (this) {
    "ready", "finished" -> StatusKind.Success
    "cancelled" -> StatusKind.Outline
    "paused" -> StatusKind.Warning
    "building", "first_circle_done", "diagnostic_slot_ready" -> StatusKind.Active
    else -> StatusKind.Info
}
