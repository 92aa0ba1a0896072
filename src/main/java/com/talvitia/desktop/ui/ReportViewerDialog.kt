/*
 * Shows one DTC analysis in a dialog, read from the demo repository or the configured one. An
 * effect refreshes the shared UiState and keeps reading while the loaded analysis is still active,
 * and the content below switches on that state: spinner, error with retry, progress, failure
 * notice or the finished report. The PDF buttons launch savePdf, which writes its status into
 * pdfMessage, shown under the content. loadReport turns one repository read into a UiState, and
 * ReportSection draws one section's markdown.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvitia.desktop.dtc.AnalysisMessages
import com.talvitia.desktop.dtc.DocumentBlock
import com.talvitia.desktop.dtc.DtcAnalysisRepository
import com.talvitia.desktop.dtc.DtcAnalysisStatus
import com.talvitia.desktop.dtc.SyncConfig
import com.talvitia.desktop.dtc.parseBlocks
import com.talvitia.desktop.dtc.parseInline
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.power.Outcome
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reads analysis [index] into [state]: its detail, or the message for why it could not be read. */
internal suspend fun loadReport(repository: DtcAnalysisRepository, index: Int, state: MutableState<UiState>) {
    // Ok becomes Loaded; every other outcome, whatever its kind, becomes Failed with the text
    // AnalysisMessages gives for it.
    state.value = when (val outcome = repository.getDetail(index)) {
        is Outcome.Ok -> UiState.Loaded(outcome.value)
        else -> UiState.Failed(AnalysisMessages.messageForError(outcome))
    }
}

/**
 * One AI analysis in a dialog: its report sections once done, the progress row while it runs,
 * and the PDF to save or open. In demo mode the demo report is shown, with no server.
 */
@Composable
fun ReportViewerDialog(
    id: Int,
    demo: Boolean,
    config: SyncConfig,
    onClose: () -> Unit,
    onShowReports: () -> Unit,
    pollMs: Long = 5000L,
) {
    // Chosen again on each recomposition; both the polling effect and savePdf use it.
    val repository = if (demo) DemoAnalyses else config.repository
    val state = remember(id) { mutableStateOf<UiState>(UiState.Loading) }
    // A counter used only as an effect key: Retry bumps it, which restarts the load.
    var reload by remember(id) { mutableStateOf(0) }
    // Keyed on id, so a status line from another analysis's PDF is not carried over.
    var pdfMessage by remember(id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A running analysis is read again every pollMs until it is done or failed.
    LaunchedEffect(id, demo, reload) {
        // Reset first so a retry shows the spinner instead of the previous failure.
        state.value = UiState.Loading
        while (true) {
            RefreshStateLambda(repository, id, state)(this)
            // Stops unless the refreshed state is Loaded with an active status; a Failed read also
            // stops. For example with the default 5000 ms, a PROCESSING analysis is read every
            // five seconds until it reads DONE. Changing id, demo or reload cancels the loop and
            // starts over.
            if ((state.value as? UiState.Loaded)?.detail?.summary?.status?.isActive != true) break
            delay(pollMs)
        }
    }

    fun savePdf(open: Boolean) {
        // Launched in the composition scope, so a save is not cancelled when the polling effect
        // restarts, only when the dialog leaves composition.
        scope.launch {
            pdfMessage = try {
                val outcome = repository.getPdf(id)
                if (outcome is Outcome.Ok) {
                    // Writing the file runs on the IO dispatcher; the returned path goes into the
                    // status line.
                    val path = withContext(Dispatchers.IO) { SaveAndOpenFileAction(id, true, outcome, open)(this) }
                    localize("PDF сохранён: $path", "PDF saved: $path")
                } else {
                    AnalysisMessages.pdfDownloadFailed()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                localize("Не удалось открыть: " + e.message, "Could not open: " + e.message)
            }
        }
    }

    // Platform default width is off so the fixed 760dp width and the 90% height apply.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .width(760.dp)
                .fillMaxHeight(0.9f)
                .background(DesktopTheme.surfaceColor, RoundedCornerShape(16.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { DtcReportDialogSingletons.dialogHeader() }
                PowerLink(localize("Закрыть", "Close"), onClick = onClose)
            }
            Hairline()
            // Weight gives the scroll area all height left under the header, so long reports
            // scroll inside the dialog.
            SubtleScrollColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (val current = state.value) {
                    UiState.Loading -> DtcReportsPageSingletons.progressSpinner()
                    is UiState.Failed -> {
                        Text(current.message, color = DesktopTheme.dividerColor, fontSize = 14.sp)
                        PowerButton(localize("Повторить", "Retry"), onClick = { reload++ })
                    }
                    is UiState.Loaded -> when (current.detail.summary.status) {
                        // While the analysis is new or processing, only the progress row and a
                        // link to the reports list are shown.
                        DtcAnalysisStatus.NEW, DtcAnalysisStatus.PROCESSING -> {
                            DtcReportDialogSingletons.progressRow()
                            PowerLink(localize("Мои отчёты", "My reports"), onClick = onShowReports)
                        }
                        DtcAnalysisStatus.FAILED -> {
                            Text(
                                AnalysisMessages.analysisNotCompleted(),
                                color = DesktopTheme.dividerColor,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(AnalysisMessages.tokensNotCharged(), color = DesktopTheme.onErrorColor, fontSize = 13.sp)
                        }
                        DtcAnalysisStatus.DONE -> {
                            val report = current.detail.report
                            // Blank sections are dropped; if only the causes text is filled, one
                            // titled section is drawn.
                            val sections = listOf(
                                localize("Описание", "Description") to report.sections.description,
                                localize("Возможные причины", "Possible causes") to report.sections.causes,
                                localize("Рекомендации", "Recommendations") to report.sections.recommendations,
                            ).filter { it.second.isNotBlank() }
                            // A report without sections is shown from its whole markdown text.
                            sections.ifEmpty { listOf("" to report.reportText) }.forEach { (title, text) ->
                                ReportSection(title, text)
                            }
                            // Both buttons call savePdf and differ only in whether the saved file
                            // is opened.
                            if (report.hasPdf) {
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    PowerButton(localize("Сохранить PDF", "Save PDF"), onClick = { savePdf(open = false) })
                                    PowerButton(localize("Открыть PDF", "Open PDF"), primary = true, onClick = { savePdf(open = true) })
                                }
                            }
                        }
                    }
                }
                // Inside the scroll column and outside the status switch, so the last PDF status
                // stays visible under any state.
                pdfMessage?.let { Text(it, color = DesktopTheme.onErrorColor, fontSize = 12.sp) }
            }
        }
    }
}

/** A titled report section, its markdown drawn as paragraphs, bullets and numbered items. */
@Composable
private fun ReportSection(title: String, markdown: String) {
    // An empty title, as in the whole-text fallback, draws no heading.
    if (title.isNotEmpty()) {
        Text(title, color = DesktopTheme.onSurfaceColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    // Each block becomes a prefix and its text; a numbered item 3 gives "3.  " and a paragraph no
    // prefix.
    parseBlocks(markdown).forEach { block ->
        val (mark, text) = when (block) {
            is DocumentBlock.Paragraph -> "" to block.text
            is DocumentBlock.Bullet -> "•  " to block.text
            is DocumentBlock.NumberedItem -> "${block.number}.  " to block.text
        }
        // The prefix is joined before inline parsing, and any block with a prefix is indented
        // 12dp.
        Text(
            parseInline(mark + text),
            Modifier.fillMaxWidth().padding(start = if (mark.isEmpty()) 0.dp else 12.dp),
            color = DesktopTheme.onSurfaceColor,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}
