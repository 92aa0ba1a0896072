package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.account.AccountState
import com.talvitia.desktop.dtc2.DtcReport
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.DtcItem
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Header of the AI analysis block; shows the token cost while the analysis is not yet available.
@Composable
private fun ErrorSummarySection(
    items: List<DtcItem>,
    enabled: Boolean,
    account: AccountState,
) {
    // The count is over distinct codes, so one code listed twice with different statuses counts
    // once.
    Text(
        localize(
            "ИИ-анализ ошибок (${items.map { it.code }.distinct().size})",
            "AI error analysis (${items.map { it.code }.distinct().size})",
        )
    )
    if (!enabled) {
        // With no entitlement loaded, the cost shown falls back to 2.
        val minCost = account.entitlement?.dtcCost ?: 2L
        Spacer(Modifier.width(8.dp))
        Text(
            localize("$minCost Т", "$minCost T"),
            modifier = Modifier
                .background(DesktopTheme.borderColor.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = DesktopTheme.borderColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

private fun LazyListScope.ItemList(list: List<DtcItem>, state: State<Boolean>) {
    // The key joins source, code and status because one code can show up from several sources or
    // with several statuses. Two items equal in all three would give duplicate keys, which the
    // lazy list rejects.
    items(list, key = { "${it.source}:${it.code}:${it.status}" }) { item ->
        DtcItemRow(item, state.value)
    }
}

// Tab caption with an underline indicator for the selected tab.
@Composable
private fun StatusLabel(isActive: Boolean, label: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            color = if (isActive) DesktopTheme.successColor else DesktopTheme.onErrorColor,
            fontSize = 12.sp,
            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 18.sp,
        )
        // The bar stays in place but turns transparent when inactive, so both states keep the same
        // height and the row does not shift.
        Box(
            Modifier
                .width(24.dp)
                .height(2.dp)
                .background(
                    if (isActive) DesktopTheme.successColor else Color.Transparent,
                    RoundedCornerShape(1.dp),
                )
        )
    }
}

private fun showReports(
    selected: MutableState<String?>,
    page: MutableState<Int>,
    section: MutableState<DtcSection>,
) {
    // Clearing the selection and going back to page 0 opens the reports list from the start.
    selected.value = null
    page.value = 0
    section.value = DtcSection.REPORTS
}

private fun dismissReport(pendingReport: MutableState<DtcReport?>) {
    pendingReport.value = null
}

@Composable
private fun CopyReportButton(
    clipboard: ClipboardManager,
    report: DtcReport,
    shownReport: MutableState<DtcReport?>,
    reportOpen: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    TextButton(onClick = remember(clipboard, report) {
        {
            clipboard.setText(AnnotatedString(report.text))
            shownReport.value = null
            reportOpen.value = false
            message.value = localize("Отчёт скопирован", "Report copied")
        }
    }) {
        Text(localize("Копировать", "Copy"))
    }
}

private fun closeClearDialog(showClearDialog: MutableState<Boolean>) {
    showClearDialog.value = false
}

@Composable
private fun ConfirmClearButton(controller: DiagnosticController, showClearDialog: MutableState<Boolean>) {
    TextButton(onClick = remember(controller) {
        {
            // The dialog is closed before the codes are cleared.
            showClearDialog.value = false
            controller.clearCodes()
        }
    }) {
        Text(localize("Очистить", "Clear"))
    }
}

@Composable
private fun CancelClearButton(showClearDialog: MutableState<Boolean>) {
    TextButton(onClick = remember { { showClearDialog.value = false } }) {
        Text(localize("Отмена", "Cancel"))
    }
}

/**
 * Two-digit uppercase hex, for example 3 gives "Mode 03" and 10 gives "Mode 0A".
 */
private fun formatMode(mode: Int): CharSequence = "Mode %02X".format(mode)

private fun formatModeLabel(mode: Int): CharSequence = "Mode %02X".format(mode)

private fun readCodes(controller: DiagnosticController) {
    controller.readCodes()
}

private fun selectCode(code: String, selectedCode: MutableState<String>) {
    selectedCode.value = code
}
