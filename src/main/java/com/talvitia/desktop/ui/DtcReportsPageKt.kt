/*
 * Renders a two-tab page: PDF diagnostic reports found in the local reports folder, and AI
 * analyses fetched from a repository, which is either demo data or the sync services.
 * DtcReportsPage holds all the page state: the scanned report list, a LoadState for the analyses,
 * an error line for failed file actions, and a refresh counter. Each increment of that counter
 * rescans the folder and reloads the analyses. While the loaded list holds an active analysis, the
 * page polls the repository every pollMs. Both tabs draw their entries through ReportRow, and
 * AnalysisRow turns an analysis status into a row with a StatusDisc and a ReportChip.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.account.AccountState
import com.talvitia.desktop.dtc.AnalysisMessages
import com.talvitia.desktop.dtc.DtcAnalysisStatus
import com.talvitia.desktop.dtc.DtcAnalysisSummary
import com.talvitia.desktop.dtc.SyncConfig
import com.talvitia.desktop.locale.localize as tr
import com.talvitia.desktop.power.Outcome
import com.talvitia.desktop.storage.DataPaths
import com.talvitia.desktop.theme.DesktopTheme
import java.awt.Desktop
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// PDF reports in the given folder, newest first.
@Throws(IOException::class)
private fun scanReports(dir: Path): List<ReportFile> {
    // A missing or non-directory path yields an empty list instead of an exception, so the page
    // shows its "no reports yet" text before the first report is saved.
    if (!Files.isDirectory(dir)) {
        return emptyList()
    }
    // Files.list keeps the directory open until its stream is closed, and use closes it even when
    // reading a modification time throws. The suffix test ignores case, so "scan.PDF" counts,
    // while a subdirectory named "x.pdf" is dropped by isRegularFile.
    val files = Files.list(dir).use { stream ->
        stream
            .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".pdf", ignoreCase = true) }
            .map { ReportFile(it, Files.getLastModifiedTime(it).toMillis()) }
            .toList()
    }
    // The sort is stable, so files with equal modification times keep the order that Files.list
    // returned them in.
    return files.sortedByDescending { it.modified }
}

/**
 * initialTab 0 opens the PDF tab, and any other value shows the analyses tab. onOpen receives the
 * analysis requestId. banner is drawn only on the analyses tab.
 */
@Composable
fun DtcReportsPage(
    modifier: Modifier,
    demo: Boolean,
    account: AccountState,
    services: SyncConfig,
    initialTab: Int,
    banner: String?,
    onBack: () -> Unit,
    onAccount: () -> Unit,
    onOpen: (Int) -> Unit,
    pollMs: Long = 5000L,
) {
    // This is re-evaluated on every recomposition rather than remembered, so toggling demo
    // switches the source the next time loadAnalyses runs.
    val repository = if (demo) DemoAnalyses else services.repository
    // remember has no key, so a later change to initialTab does not move the selected tab after
    // the first composition.
    var tab by remember { mutableStateOf(initialTab) }
    // Only the value changes matter. Both LaunchedEffects below restart when it changes, so
    // Refresh and Retry each rescan the folder and reload the analyses.
    var refreshKey by remember { mutableStateOf(0) }
    // This is shared by the file actions and the folder scan. A scan failure sets it, but a
    // successful scan does not clear it; only a later successful action does.
    var actionError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val auth = account.identity
    var reports by remember { mutableStateOf(emptyList<ReportFile>()) }
    var state by remember { mutableStateOf<LoadState>(LoadState.Loading) }

    // While polling, a failed refresh keeps the list that is already shown.
    suspend fun loadAnalyses(keepLoadedOnError: Boolean = false) {
        // Ok becomes Loaded and SignedOut becomes SignedOut. Any other outcome becomes Failed with
        // a message built from the result.
        val result = repository.listSummaries()
        state = when (result) {
            is Outcome.Ok -> LoadState.Loaded(result.value)
            Outcome.SignedOut -> LoadState.SignedOut
            else -> {
                if (keepLoadedOnError && state is LoadState.Loaded) {
                    // This return leaves loadAnalyses before the when assigns anything, so the
                    // current Loaded list stays on screen.
                    return
                }
                LoadState.Failed(AnalysisMessages.messageForError(result))
            }
        }
    }

    // Actions run on the IO dispatcher in the composition's scope, so leaving the page cancels
    // them. CancellationException is rethrown so that cancellation is not shown as an error. Any
    // other exception, including Desktop being unsupported, becomes the "Could not open" line.
    fun runAction(action: () -> Unit) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { action() }
                actionError = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                actionError = tr("Не удалось открыть: " + e.message, "Could not open: " + e.message)
            }
        }
    }

    // Runs on first composition and on each refreshKey change. On IOException the previously
    // scanned list is kept.
    LaunchedEffect(refreshKey) {
        try {
            reports = withContext(Dispatchers.IO) { scanReports(DataPaths.dtcReportsDir) }
        } catch (e: IOException) {
            actionError = tr("Не удалось прочитать отчёты: " + e.message, "Could not read reports: " + e.message)
        }
    }
    // Resets to Loading first so the spinner shows on every identity, demo or refresh change. This
    // load passes keepLoadedOnError as false, so its failures replace the list with Failed.
    LaunchedEffect(auth, demo, refreshKey) {
        state = LoadState.Loading
        loadAnalyses()
    }

    // Only a Loaded state with at least one active analysis counts. For Loading, Failed and
    // SignedOut this is false, so a refresh stops polling until the reload finishes.
    val running = (state as? LoadState.Loaded)?.analyses?.any { it.status.isActive } ?: false
    // Keyed on running, so when the last analysis stops being active, this effect is cancelled and
    // restarts into the immediate return. A poll that comes back SignedOut also ends the loop this
    // way. A failed poll keeps Loaded, so polling continues.
    LaunchedEffect(running, auth, demo) {
        if (!running) {
            return@LaunchedEffect
        }
        while (true) {
            // The delay comes first, so with the default 5000 ms the first poll fires 5 s after
            // the load that found an active analysis, not straight after it.
            delay(pollMs)
            loadAnalyses(keepLoadedOnError = true)
        }
    }

    SubtleScrollColumn(
        modifier,
        Modifier.padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PowerLink("← DTC", onClick = onBack)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("МОИ ОТЧЁТЫ", "MY REPORTS"),
                Modifier.weight(1f),
                color = DesktopTheme.onSurfaceColor,
                fontSize = 24.sp,
                fontFamily = DesktopTheme.fontFamily,
            )
            PowerButton(tr("Обновить", "Refresh"), height = 36.dp, onClick = { refreshKey++ })
            PowerButton(tr("Открыть папку", "Open folder"), height = 36.dp, onClick = {
                runAction {
                    val dir = DataPaths.dtcReportsDir
                    // The folder is created first, so Open folder works before any report exists;
                    // an existing folder is left as it is.
                    Files.createDirectories(dir)
                    Desktop.getDesktop().open(dir.toFile())
                }
            })
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // The tab index is the position in this list, so index 0 must stay the PDF tab to
            // match the tab == 0 check below.
            listOf(tr("Отчёты DTC", "DTC reports"), tr("ИИ-анализы", "AI analyses")).forEachIndexed { index, label ->
                val selected = tab == index
                Column(
                    Modifier
                        .width(IntrinsicSize.Max)
                        .clickable(role = Role.Tab) { tab = index },
                ) {
                    Text(
                        label,
                        Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                        color = if (selected) DesktopTheme.successColor else DesktopTheme.disabledColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(if (selected) DesktopTheme.successColor else Color.Transparent),
                    )
                }
            }
        }
        Hairline()
        // This is shown on both tabs, since report scans and folder actions can fail while either
        // tab is open.
        actionError?.let {
            Text(it, color = DesktopTheme.dividerColor, fontSize = 12.sp)
        }
        if (tab == 0) {
            // For an empty list the hint is drawn and the forEach below draws nothing.
            if (reports.isEmpty()) {
                Text(
                    tr(
                        "Отчётов пока нет. Они появятся здесь после кнопки «Сохранить отчёт» на вкладке DTC.",
                        "No reports yet. They appear here after Save report on the DTC tab.",
                    ),
                    color = DesktopTheme.disabledColor,
                    fontSize = 14.sp,
                )
            }
            reports.forEach { report ->
                ReportRow(
                    leading = {
                        Text("PDF", color = DesktopTheme.disabledColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    },
                    title = report.fileName,
                    subtitle = tr(
                        AnalysisMessages.formatEpochMillis(report.modified) + " · PDF отчёт о диагностике",
                        AnalysisMessages.formatEpochMillis(report.modified) + " · PDF diagnostic report",
                    ),
                    chip = null,
                    onClick = { runAction { Desktop.getDesktop().open(report.path.toFile()) } },
                    actions = {
                        PowerButton(tr("Открыть", "Open"), height = 34.dp, onClick = {
                            runAction { Desktop.getDesktop().open(report.path.toFile()) }
                        })
                        PowerLink(tr("В папке", "Show in folder"), onClick = {
                            runAction {
                                // Desktop support is checked before using browseFileDirectory,
                                // which selects the file in the system file manager. Otherwise the
                                // containing folder is just opened. A failure in either branch
                                // reaches the error line through runAction.
                                if (Desktop.isDesktopSupported() &&
                                    Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)
                                ) {
                                    Desktop.getDesktop().browseFileDirectory(report.path.toFile())
                                } else {
                                    Desktop.getDesktop().open(report.path.parent.toFile())
                                }
                            }
                        })
                    },
                )
            }
        } else {
            banner?.let {
                Text(
                    it,
                    Modifier
                        .fillMaxWidth()
                        .background(DesktopTheme.hintColor.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                        .border(1.dp, DesktopTheme.hintColor.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 13.sp,
                )
            }
            // Binding the state to current lets the Failed and Loaded branches smart-cast and read
            // their fields.
            when (val current = state) {
                LoadState.Loading -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(28.dp),
                        color = DesktopTheme.successColor,
                        strokeWidth = 3.dp,
                    )
                }
                LoadState.SignedOut -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(AnalysisMessages.signInToSeeAnalyses(), color = DesktopTheme.onSurfaceColor, fontSize = 14.sp)
                    PowerButton(tr("Войти", "Sign in"), primary = true, onClick = onAccount)
                }
                is LoadState.Failed -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(current.message, color = DesktopTheme.dividerColor, fontSize = 14.sp)
                    // Retry reuses refreshKey, so it also rescans the PDF folder, not only the
                    // analyses.
                    PowerButton(tr("Повторить", "Retry"), onClick = { refreshKey++ })
                }
                is LoadState.Loaded -> if (current.analyses.isEmpty()) {
                    Text(tr("Анализов пока нет", "No analyses yet"), color = DesktopTheme.disabledColor, fontSize = 14.sp)
                } else {
                    // Each row passes its own requestId to onOpen.
                    current.analyses.forEach { analysis ->
                        AnalysisRow(analysis, demo, account, onClick = { onOpen(analysis.requestId) })
                    }
                }
            }
            // This note is drawn under the analyses in every load state, including the spinner and
            // the error.
            Text(
                tr(
                    "Список общий с мобильным приложением: анализы, запущенные на телефоне, видны здесь, и наоборот. Пока есть анализ в работе, список сам обновляется раз в 5 секунд.",
                    "The list is shared with the mobile app: analyses started on the phone are shown here and vice versa. While an analysis is running, the list refreshes every 5 seconds.",
                ),
                Modifier.widthIn(max = 760.dp),
                color = DesktopTheme.disabledColor,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * free receives the page's demo flag. When it is set, running analyses omit the reserved-token
 * amount.
 */
@Composable
private fun AnalysisRow(analysis: DtcAnalysisSummary, free: Boolean, account: AccountState, onClick: () -> Unit) {
    // createdAt is formatted as epoch seconds, whereas PDF report times are epoch milliseconds.
    val created = AnalysisMessages.formatEpochSeconds(analysis.createdAt)
    // A blank car label falls back to the first code. For example, car label "" gives "P0171 · 4
    // codes".
    val title = analysis.carLabel.ifBlank { analysis.dtcCode } + " · " + AnalysisMessages.pluralCodeCount(analysis.codeCount)
    // Tokens held while the analysis runs; falls back to the account's price.
    val reserved = analysis.cost?.toLong() ?: account.entitlement?.dtcCost ?: 2L
    // The reserved value appears only in the NEW/PROCESSING branch. For example, a cost of 3 shows
    // tokensLabel(3) as reserved. A null cost with no entitlement falls back to 2.
    when (analysis.status) {
        DtcAnalysisStatus.DONE -> ReportRow(
            leading = { StatusDisc("✓", DesktopTheme.hintColor) },
            title = title,
            subtitle = tr("Готово · $created", "Ready · $created"),
            chip = ReportChip(tr("ГОТОВ", "READY"), DesktopTheme.hintColor),
            onClick = onClick,
        )
        // The failed row leaves the creation time out of its subtitle.
        DtcAnalysisStatus.FAILED -> ReportRow(
            leading = { StatusDisc("!", DesktopTheme.dividerColor) },
            title = title,
            subtitle = tr("Не выполнен · токены не списаны", "Not completed · no tokens charged"),
            chip = ReportChip(tr("НЕ ВЫПОЛНЕН", "FAILED"), DesktopTheme.dividerColor),
            onClick = onClick,
        )
        // Only running rows get the extra line about being ready within two minutes.
        DtcAnalysisStatus.NEW, DtcAnalysisStatus.PROCESSING -> ReportRow(
            leading = { StatusDisc("…", DesktopTheme.successColor) },
            title = title,
            subtitle = if (free) {
                tr("Идёт анализ · $created", "Analysing · $created")
            } else {
                tr(
                    "Идёт анализ · " + created + " · " + tokensLabel(reserved) + " в резерве",
                    "Analysing · " + created + " · " + tokensLabel(reserved) + " reserved",
                )
            },
            chip = ReportChip(tr("ИДЁТ АНАЛИЗ", "ANALYSING"), DesktopTheme.successColor),
            onClick = onClick,
            extra = AnalysisMessages.readyWithinTwoMinutes(),
        )
    }
}

/**
 * Draws a 22 dp filled circle with the mark centred on it.
 */
@Composable
internal fun StatusDisc(mark: String, color: Color) {
    Box(
        Modifier
            .size(22.dp)
            .background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(mark, color = DesktopTheme.onSurfaceColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The status label at a report row's end, drawn in [color] on a faint tint of it. */
internal data class ReportChip(val label: String, val color: Color)

/**
 * The whole row is one clickable Button target; actions, when given, add their own controls after
 * the chip.
 */
@Composable
private fun ReportRow(
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String,
    chip: ReportChip?,
    onClick: () -> Unit,
    extra: String? = null,
    actions: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DesktopTheme.surfaceColor, RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 26 × 22 dp slot keeps titles aligned, whether the leading content is the "PDF"
        // label or a status disc.
        Box(Modifier.size(26.dp, 22.dp), contentAlignment = Alignment.Center) {
            leading()
        }
        // The weight gives this column all leftover width, which keeps the chip and actions at the
        // row's end. A long title is cut to one ellipsized line.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                title,
                color = DesktopTheme.onSurfaceColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(subtitle, color = DesktopTheme.disabledColor, fontSize = 12.sp)
            extra?.let {
                Text(it, color = DesktopTheme.disabledColor, fontSize = 12.sp)
            }
        }
        // Analysis rows always pass a chip, and PDF rows pass null.
        chip?.let {
            Text(
                it.label,
                Modifier
                    .background(it.color.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = it.color,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        // Only PDF rows supply actions, laid out in their own row with 12 dp spacing.
        actions?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                it()
            }
        }
    }
}
