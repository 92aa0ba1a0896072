package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.dtc.DtcScan
import com.talvitia.desktop.dtc2.DtcReport
import com.talvitia.desktop.diagnostics.FreezeData
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.DtcModeReadStatus
import com.talvitia.desktop.session.MilStatus
import com.talvitia.desktop.theme.DesktopTheme

@Composable
internal fun DtcSummary(
    modifier: Modifier,
    label: String,
    value: String,
    accent: Color
) {
    Column(
        modifier = modifier
            .heightIn(min = 76.dp)
            .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(12.dp))
            .border(1.dp, DesktopTheme.secondaryVariantColor.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = label,
            color = DesktopTheme.onErrorColor,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
        Text(
            text = value,
            color = accent,
            fontSize = 22.sp,
            lineHeight = 28.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = DesktopTheme.baseFontFamily
        )
    }
}

// ─── State accessors ──────────────────────────────────────────────

private fun getIntState(state: MutableState<Int>) = state.value
private fun setIntState(state: MutableState<Int>, value: Int) { state.value = value }
private fun getTab(state: MutableState<ScreenTab>) = state.value
private fun setTab(state: MutableState<ScreenTab>, value: ScreenTab) { state.value = value }
private fun getReport(state: MutableState<DtcScan>) = state.value
private fun setReport(state: MutableState<DtcScan>, value: DtcScan) { state.value = value }
private fun getFrameIndex(state: MutableState<Int>) = state.value
private fun setFrameIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun getTitle(state: MutableState<String?>) = state.value
private fun setTitle(state: MutableState<String?>, value: String?) { state.value = value }
private fun getNullableInt(state: MutableState<Int?>) = state.value
private fun setNullableInt(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun getLoadState(state: State<FreezeData>) = state.value
private fun getFrameMap(state: State<Map<Int, MilStatus>>) = state.value
private fun isFreezing(state: State<Boolean>) = state.value
private fun getFileName(state: MutableState<String>) = state.value
private fun setFileName(state: MutableState<String>, value: String) { state.value = value }
private fun isEnabled(state: MutableState<Boolean>) = state.value
private fun setEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSelectedDtc(state: MutableState<DtcReport?>) = state.value
private fun setSelectedDtc(state: MutableState<DtcReport?>, value: DtcReport?) { state.value = value }
private fun isAdvanced(state: MutableState<Boolean>) = state.value
private fun setAdvanced(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSearchText(state: MutableState<String>) = state.value
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }
private fun isExpanded(state: MutableState<Boolean>) = state.value
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Shows "—" when the mode has no entry or no ECU answered it, so zero codes is only shown when at
 * least one response arrived. A count of 3 that is not fully silent shows as "≥3", a lower bound.
 */
private fun formatValue(modeStatuses: Map<Int, DtcModeReadStatus>, mode: Int): String {
            val status = modeStatuses[mode] ?: return "—"
            if (status.ecuResponses <= 0) return "—"
            // The "≥" prefix marks the count as a lower bound whenever the status is not fully
            // silent.
            val prefix = if (status.isFullySilent) "" else "≥"
            return "${prefix}${status.codeCount}"
}

private fun applyIntState(value: Int, state: MutableState<Int>) {
    state.value = value
}

// ─── Button labels ──────────────────────────────────────────────

@Composable
private fun RowScope.DtcLabel(label: String) {
                                        Text(
                                            text = label,
                                        )
}

private fun selectAdvancedFrameMode(frameSelectionMode: MutableState<Int>) {
    // Mode 2 is the value FrameSelectionLabel treats as the active advanced choice.
    setIntState(frameSelectionMode, 2)
}

@Composable
private fun RowScope.FrameSelectionLabel(frameSelectionMode: MutableState<Int>) {
                        Text(
                            text = localize(
                                "Дополнительно: выбор кадра",
                                "Advanced: frame selection",
                            ),
                            color = if (getIntState(frameSelectionMode) == 2) DesktopTheme.successColor else DesktopTheme.onErrorColor,
                        )
}

// ─── DtcTab event handlers ─────────────────────────────────────

private fun resetTab(dtcScanStatus: MutableState<Int?>, screenTab: MutableState<ScreenTab>) {
    // The scan status is cleared before going back, so the main tab does not open with an old
    // selection.
    setNullableInt(dtcScanStatus, null)
    setTab(screenTab, ScreenTab.MAIN)
}

private fun showMainTab(screenTab: MutableState<ScreenTab>) {
    setTab(screenTab, ScreenTab.MAIN)
}

private fun openReports(selectedReportTab: MutableState<String?>, frameSelectionMode: MutableState<Int>, screenTab: MutableState<ScreenTab>, tab: String) {
    setTitle(selectedReportTab, tab)
    // Opening reports always puts frame selection back to mode 1, so an earlier advanced choice
    // does not carry over.
    setFrameIndex(frameSelectionMode, 1)
    setTab(screenTab, ScreenTab.REPORTS)
}

private fun resetReports(selectedReportTab: MutableState<String?>, frameSelectionMode: MutableState<Int>, screenTab: MutableState<ScreenTab>) {
    // Same as openReports but with no tab chosen. The null title leaves the selection to the
    // reports screen.
    setTitle(selectedReportTab, null)
    setFrameIndex(frameSelectionMode, 1)
    setTab(screenTab, ScreenTab.REPORTS)
}

private fun clearTitleAndShowMain(selectedReportTab: MutableState<String?>, screenTab: MutableState<ScreenTab>) {
    // The title is cleared together with leaving reports, so coming back through resetReports or
    // openReports sets it afresh.
    setTitle(selectedReportTab, null)
    setTab(screenTab, ScreenTab.MAIN)
}

private fun setSelectionValue(dtcScanStatus: MutableState<Int?>, value: Int) {
    setNullableInt(dtcScanStatus, value)
}

private fun startRead(controller: DiagnosticController) {
    controller.startDtcRead()
}

private fun enableFlag(dtcScanMode: MutableState<Boolean>) {
    setEnabled(dtcScanMode, true)
}

private fun copyDtcSelection(controller: DiagnosticController, selectedDtc: MutableState<DtcReport?>) {
    // This replaces any earlier selection with a newly built report, not a merge.
    setSelectedDtc(selectedDtc, controller.buildReport())
}

private fun clearSelection(selectedDtc: MutableState<Int?>) {
    setNullableInt(selectedDtc, null)
}

@Composable
private fun RowScope.ReportButtonLabel(unit: State<FreezeData>) {
                        Text(
                            text = if (getLoadState(unit).isReading) {
                                localize("Считываем стоп-кадры…", "Reading freeze frames…")
                            } else {
                                localize("Сохранить отчёт", "Save report")
                            },
                        )
}

// Builds the report from the current controller data and switches to the report form.
private fun openReportForm(
    dtcs: List<DtcReport>,
    controller: DiagnosticController,
    loadState: State<FreezeData>,
    report: MutableState<DtcScan>,
    screenTab: MutableState<ScreenTab>
) {
    // The scan snapshot takes the vehicle name, mode statuses, protocol and freeze data as they
    // are now. Later controller changes do not reach it until this runs again.
    setReport(
        report,
        DtcScan.build(
            dtcs,
            controller.vehicleName.value,
            controller.modeStatuses.value,
            controller.protocolName.value,
            getLoadState(loadState)
        )
    )
    // The tab switches only after the report is stored, so the form never opens on the previous
    // scan.
    setTab(screenTab, ScreenTab.FORM)
}
