/*
 * Turns the standard discovery, enhanced-search and vehicle-memory snapshots into one
 * SearchProgress summary, then renders it as a toolbar chip and a details dialog. buildState picks
 * a single phase by priority, formats the chip label and value, sums checked and total counters
 * into one completion fraction and builds an ordered list of stages. SearchChip and SearchDialog
 * take their wording, colours, spinner and buttons from that summary. The dialog also receives the
 * raw snapshots for notices, the deferred count and the list of unavailable PIDs. The chip only
 * reports clicks through onOpen, and the dialog routes both outside dismissal and its Minimize
 * button to onClose.
 */
package com.talvitia.desktop.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.diagnostics.DiscoveryState
import com.talvitia.desktop.diagnostics.DiscoverySnapshot
import com.talvitia.desktop.diagnostics.EnhancedSnapshot
import com.talvitia.desktop.diagnostics.PidAvailability
import com.talvitia.desktop.diagnostics.SensorCatalog
import com.talvitia.desktop.diagnostics.VehicleSearchHistory
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Собирает сводку поиска параметров: фазу, подписи чипа, долю выполнения
 * и список стадий.
 */
fun buildState(
    currentKeys: Collection<String>,
    discovery: DiscoverySnapshot,
    enhanced: EnhancedSnapshot,
    memory: VehicleSearchHistory,
    fromMemory: Boolean,
    fullAvailable: Boolean,
    liveHasRun: Boolean,
): SearchProgress {
    // Counts the keys that SensorCatalog.findByKey resolves. That count becomes nonStandard and is
    // subtracted from the key count to give found, so found plus nonStandard always equals
    // currentKeys.size. For example, 12 keys with 5 resolved give nonStandard 5 and found 7.
    val known = currentKeys.count { SensorCatalog.findByKey(it) != null }
    val nonStandard = known
    val found = currentKeys.size - nonStandard
    // The standard search counts as running in two sub-modes. It is in the audit while
    // auditChecked is still below a positive auditTotal, and it is scanning otherwise. For
    // example, a running discovery with audit 20 of 50 gives auditRunning true and scanning false,
    // and at 50 of 50 it gives scanning true.
    val standardRunning = discovery.state == DiscoveryState.RUNNING
    val auditRunning = standardRunning &&
        discovery.auditTotal > 0 && discovery.auditChecked < discovery.auditTotal
    val scanning = standardRunning && !auditRunning
    // recentlyFound is true while either search runs, and it is read only together with liveHasRun
    // to choose PAUSED_CSV.
    val familyRunning = enhanced.running
    val recentlyFound = standardRunning || familyRunning
    // A full search counts as ever completed if memory records it, or if the current discovery
    // completed with the fullSearch flag. The only use of this value is to suppress CAN_FIND_MORE.
    val everCompleted =
        memory.fullSearchState == DiscoveryState.COMPLETE ||
            (discovery.state == DiscoveryState.COMPLETE && discovery.fullSearch)
    // An interruption reported by either the live discovery or the stored history is enough.
    val interrupted =
        discovery.state == DiscoveryState.INTERRUPTED ||
            memory.fullSearchState == DiscoveryState.INTERRUPTED

    // Only the counters of searches running right now are summed here, and audit counts are kept
    // apart in auditDetail. For example, scanning 40 of 100 plus enhanced 5 of 20 gives "45 of
    // 120". With neither running, total stays 0 and detail is null.
    var done = 0
    var total = 0
    if (scanning) {
        done += discovery.checked
        total += discovery.total
    }
    if (familyRunning) {
        done += enhanced.checked
        total += enhanced.total
    }
    val detail = if (total > 0) {
        localize(
            "$done из $total",
            "$done of $total",
        )
    } else {
        null
    }
    // auditDetail is built whenever an audit total exists, including after the audit has finished,
    // so PAUSED_CSV can fall back to it.
    val auditDetail = if (discovery.auditTotal > 0) {
        localize(
            "${discovery.auditChecked} из ${discovery.auditTotal}",
            "${discovery.auditChecked} of ${discovery.auditTotal}",
        )
    } else {
        null
    }
    // The first matching branch wins. fullAvailable overrides everything, so even a running scan
    // reports PAUSED_LINK. liveHasRun with either search running gives PAUSED_CSV instead of
    // SEARCHING. Scanning outranks the audit, and CAN_FIND_MORE needs an IDLE full-search state in
    // memory with no recorded completion. Anything left over is DONE.
    val phase =
        when {
            fullAvailable -> SearchPhase.PAUSED_LINK
            liveHasRun && recentlyFound -> SearchPhase.PAUSED_CSV
            scanning || familyRunning -> SearchPhase.SEARCHING
            auditRunning -> SearchPhase.AUDIT
            interrupted -> SearchPhase.INTERRUPTED
            memory.fullSearchState == DiscoveryState.IDLE && !everCompleted -> SearchPhase.CAN_FIND_MORE
            else -> SearchPhase.DONE
        }
    // Each phase yields a pair of chip label and optional value. DONE yields two nulls, which
    // makes SearchChip fall back to the parameter count.
    val (label, value) = when (phase) {
        SearchPhase.SEARCHING -> localize(
            "Поиск",
            "Searching",
        ) to detail
        SearchPhase.AUDIT -> localize(
            "Сверка",
            "Verifying",
        ) to auditDetail
        SearchPhase.PAUSED_LINK -> localize(
            "Поиск на паузе",
            "Search paused",
        ) to null
        // The CSV pause shows the scan counts if a scan is running, otherwise the audit counts. If
        // neither exists, it shows no value.
        SearchPhase.PAUSED_CSV -> localize(
            "Пауза: CSV",
            "Paused: CSV",
        ) to (detail ?: auditDetail)
        SearchPhase.INTERRUPTED -> localize(
            "Поиск прерван",
            "Search interrupted",
        ) to null
        // The value here is the deferred PID count, such as "12 PID". A deferred count of 0 gives
        // null, so only the label shows.
        SearchPhase.CAN_FIND_MORE -> localize(
            "Можно найти ещё",
            "More can be found",
        ) to
            (discovery.deferred.takeIf { it > 0 }?.let { "$it PID" })
        SearchPhase.DONE -> null to null
    }

    // Общая доля выполнения по стандартному поиску, расширенному поиску и сверке.
    var fractionDone = 0L
    var fractionTotal = 0L
    // Unlike detail, this also counts a discovery that has finished or stopped (any state but
    // IDLE). Sums are kept as Long so that adding Int counters cannot overflow. For example, a
    // completed 100 of 100 plus audit 20 of 50 gives 120 of 150, which is 0.8.
    if (discovery.total > 0 && discovery.state != DiscoveryState.IDLE) {
        fractionDone += discovery.checked.toLong()
        fractionTotal += discovery.total.toLong()
    }
    // An enhanced run stays in the sum once it has checked anything, so a finished run keeps
    // contributing its full count.
    if (enhanced.total > 0 && (enhanced.running || enhanced.checked > 0)) {
        fractionDone += enhanced.checked.toLong()
        fractionTotal += enhanced.total.toLong()
    }
    if (discovery.auditTotal > 0) {
        fractionDone += discovery.auditChecked.toLong()
        fractionTotal += discovery.auditTotal.toLong()
    }
    // coerceIn keeps the result within 0 to 1 even if a checked counter exceeds its total. null
    // means nothing contributed, which the ring shows as a spinning segment while the search is
    // active.
    val fraction = if (fractionTotal > 0L) {
        (fractionDone.toFloat() / fractionTotal).coerceIn(0f, 1f)
    } else {
        null
    }

    // Stages keep a fixed order: the standard stage always comes first, then the non-standard
    // stage and the audit stage only when their conditions hold.
    val stages = buildList {
        // Progress counts appear only once discovery has left IDLE with a positive total.
        // Otherwise only the found count shows, marked "from memory" when fromMemory is set.
        val standardDetail =
            if (discovery.total > 0 && discovery.state != DiscoveryState.IDLE) {
                localize(
                    "${discovery.checked} из ${discovery.total} · найдено $found",
                    "${discovery.checked} of ${discovery.total} · found $found",
                )
            } else {
                localize(
                    "найдено $found",
                    "found $found",
                ) + if (fromMemory) localize(" · из памяти", " · from memory") else ""
            }
        add(
            SearchStage(
                title = localize("Стандартные PID", "Standard PIDs"),
                state =
                    when {
                        // This stage is RUNNING only while scanning, so during the audit it
                        // already shows DONE. An interrupted discovery shows STOPPED, and every
                        // other state, IDLE included, falls to DONE.
                        scanning -> StageState.RUNNING
                        discovery.state == DiscoveryState.INTERRUPTED -> StageState.STOPPED
                        else -> StageState.DONE
                    },
                detail = standardDetail,
            ),
        )
        // Нестандартные PID показываются, если есть семейство, прогон или найденные параметры.
        if (enhanced.family != null || enhanced.total > 0 || nonStandard > 0) {
            // The family stage is DONE when a run has checked its whole total, or when
            // non-standard keys are already known without a run. It shows WAITING only when there
            // is a family or a zero-progress total but nothing found yet.
            val familyState =
                when {
                    familyRunning -> StageState.RUNNING
                    enhanced.total > 0 && enhanced.checked >= enhanced.total -> StageState.DONE
                    nonStandard > 0 -> StageState.DONE
                    else -> StageState.WAITING
                }
            // With a total, the detail shows progress and the found count. Without one, it shows
            // only the found count (marked "from memory" when fromMemory is set), or "waiting"
            // when nothing is known.
            val familyDetail =
                if (enhanced.total > 0) {
                    localize(
                        "${enhanced.checked} из ${enhanced.total} · найдено $nonStandard",
                        "${enhanced.checked} of ${enhanced.total} · found $nonStandard",
                    )
                } else if (nonStandard > 0) {
                    localize(
                        "найдено $nonStandard",
                        "found $nonStandard",
                    ) + if (fromMemory) localize(" · из памяти", " · from memory") else ""
                } else {
                    localize(
                        "ожидает",
                        "waiting",
                    )
                }
            add(
                SearchStage(
                    title = localize("Нестандартные PID", "Non-standard PIDs"),
                    state = familyState,
                    detail = familyDetail,
                ),
            )
        }
        // The audit stage appears whenever an audit total exists. It is RUNNING while auditRunning
        // holds and DONE otherwise.
        if (discovery.auditTotal > 0) {
            add(
                SearchStage(
                    title = localize(
                        "Фоновая сверка данных",
                        "Background data verification",
                    ),
                    state = if (auditRunning) StageState.RUNNING else StageState.DONE,
                    detail = localize(
                        "${discovery.auditChecked} из ${discovery.auditTotal}",
                        "${discovery.auditChecked} of ${discovery.auditTotal}",
                    ),
                ),
            )
        }
    }

    // The arguments are positional, so their order must match the SearchProgress constructor:
    // phase, found, nonStandard, total key count, then a flag that is true when non-standard keys
    // exist or a family is set. After these come the chip label, chip value, fraction and stages.
    return SearchProgress(
        phase,
        found,
        nonStandard,
        currentKeys.size,
        nonStandard > 0 || enhanced.family != null,
        label,
        value,
        fraction,
        stages,
    )
}

/** Цвет акцента для фазы поиска. */
private val SearchProgress.accent: Color
    get() =
        when (phase) {
            // Active searching is green and the audit uses the warning colour. Every paused,
            // interrupted or incomplete state uses the error colour, and DONE uses the neutral
            // text colour.
            SearchPhase.SEARCHING -> DesktopTheme.successColor
            SearchPhase.AUDIT -> DesktopTheme.warningColor
            SearchPhase.PAUSED_LINK,
            SearchPhase.PAUSED_CSV,
            SearchPhase.INTERRUPTED,
            SearchPhase.CAN_FIND_MORE,
            -> DesktopTheme.errorColor
            SearchPhase.DONE -> DesktopTheme.onSurfaceColor
        }

/** Чип поиска в полосе инструментов. Нажатие вызывает [onOpen]. */
@Composable
fun SearchChip(
    progress: SearchProgress,
    onOpen: () -> Unit,
) {
    val accent = progress.accent
    // A 50 percent corner radius turns the row into a pill whatever its width.
    val shape = RoundedCornerShape(50)
    // While scanning, the label shows a percentage that toInt truncates, so 0.456 reads "Search
    // 45%", and an unknown fraction reads "Search…". Otherwise it shows the chip label plus its
    // value, such as "Verifying 20 of 50". With no label it shows "Parameters · 7". The elvis
    // operator binds looser than +, so the whole concatenation is the fallback.
    val label =
        if (progress.isScanning) {
            localize(
                "Поиск",
                "Search",
            ) + (progress.fraction?.let { " ${(it * 100).toInt()}%" } ?: "…")
        } else {
            progress.chipLabel?.let { it + (progress.chipValue?.let { v -> " $v" } ?: "") }
                ?: localize(
                    "Параметров",
                    "Parameters",
                ) + " · ${progress.found}"
        }
    // Clip comes before background and border so that both follow the pill. Clickable comes before
    // padding, so the padded area is part of the click target and its ripple.
    Row(
        modifier =
            Modifier
                .clip(shape)
                .background(DesktopTheme.surfaceColor, shape)
                .border(1.dp, if (progress.isScanning) accent.copy(alpha = 0.6f) else DesktopTheme.disabledColor, shape)
                .semantics {
                    contentDescription =
                        localize(
                            "Дополнительные параметры: подробности поиска",
                            "Additional parameters: search details",
                        )
                }.clickable(
                    onClickLabel =
                        localize(
                            "Подробности поиска дополнительных PID",
                            "Additional PID search details",
                        ),
                    role = Role.Button,
                    onClick = onOpen,
                ).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The small spinner appears only when the summary reports an active search, and it uses
        // the phase accent colour.
        if (progress.isActive) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = accent,
                strokeWidth = 1.5.dp,
            )
        }
        // The label keeps a single line so the chip height stays fixed in the toolbar.
        Text(
            text = label,
            color = if (progress.isScanning) accent else DesktopTheme.onSurfaceColor,
            fontSize = 12.sp,
            maxLines = 1,
        )
        Text(
            "▾",
            color = DesktopTheme.onSurfaceColor,
            fontSize = 12.sp,
        )
    }
}

/** Значок стадии: спиннер, галка, «!» или кружок. */
@Composable
private fun StageMark(state: StageState) {
    // Each StageState maps to one mark, and only RUNNING animates. The 16dp spinner fits inside
    // the 18dp box that the dialog gives each mark.
    when (state) {
        StageState.RUNNING ->
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = DesktopTheme.successColor,
                strokeWidth = 2.dp,
            )
        StageState.DONE ->
            Text("✓", color = DesktopTheme.hintColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        StageState.STOPPED ->
            Text("!", color = DesktopTheme.errorColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        StageState.WAITING ->
            Text("○", color = DesktopTheme.onSurfaceColor, fontSize = 15.sp)
    }
}

/**
 * Кольцо прогресса диалога: дуга по доле выполнения или вращающийся сектор,
 * пока доля неизвестна. В центре — число найденных параметров.
 */
@Composable
private fun SearchRing(progress: SearchProgress) {
    // The infinite transition is composed only while the search is active with no known fraction,
    // and sweep is 0 otherwise. Leaving this branch drops the transition, so the rotation restarts
    // from 0 when the branch is entered again.
    val sweep =
        if (progress.isActive && progress.fraction == null) {
            val transition = rememberInfiniteTransition(label = "search-ring")
            // The angle goes from 0 to 360 linearly over 1600 ms and then restarts, which gives
            // one full turn every 1.6 seconds at constant speed.
            val angle by transition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = 1_600, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart,
                    ),
                label = "search-ring-angle",
            )
            angle
        } else {
            0f
        }
    // The ring uses the warning colour during the audit and green in every other phase, unlike the
    // chip accent.
    val accent =
        when (progress.phase) {
            SearchPhase.AUDIT -> DesktopTheme.warningColor
            else -> DesktopTheme.successColor
        }
    Box(Modifier.size(104.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // A Stroke is centred on its path, so the arc is shrunk by one stroke width and offset
            // by half of it. This keeps the whole 9dp stroke inside the 104dp canvas.
            val stroke = 9.dp.toPx()
            val inset = stroke / 2
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val topLeft = Offset(inset, inset)
            // Фоновое кольцо.
            drawArc(
                color = DesktopTheme.primaryVariantColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke),
            )
            val fraction = progress.fraction
            // The determinate arc starts at the top (-90°) and grows clockwise by 360° times the
            // fraction. For example, 0.25 draws a 90° arc ending at the 3 o'clock position. Round
            // caps soften both ends.
            if (fraction != null && fraction > 0f) {
                drawArc(
                    color = accent,
                    startAngle = -90f,
                    sweepAngle = 360f * fraction,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            } else if (progress.isActive) {
                // Without a positive fraction, an active search draws a quarter-circle segment
                // starting at the animated angle.
                drawArc(
                    color = accent,
                    startAngle = sweep,
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // The centre shows found, the count of keys the catalog does not resolve, rather than the
        // total key count.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                progress.found.toString(),
                color = DesktopTheme.onBackgroundColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text =
                    localize(
                        "найдено",
                        "found",
                    ),
                color = DesktopTheme.onSurfaceColor,
                fontSize = 11.sp,
            )
        }
    }
}

/** Диалог с подробностями поиска дополнительных параметров. */
@Composable
fun SearchDialog(
    progress: SearchProgress,
    standard: DiscoverySnapshot,
    enhanced: EnhancedSnapshot,
    vehicleMemory: String?,
    unavailable: List<PidAvailability>,
    showUnavailable: Boolean,
    canStart: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onToggleUnavailable: () -> Unit,
    onClose: () -> Unit,
    onResume: (() -> Unit)? = null,
) {
    // Both searching phases share a title, and CAN_FIND_MORE shares the neutral title with DONE.
    val title =
        when (progress.phase) {
            SearchPhase.SEARCHING, SearchPhase.AUDIT ->
                localize("Ищем дополнительные параметры", "Searching for additional parameters")
            SearchPhase.PAUSED_LINK, SearchPhase.PAUSED_CSV ->
                localize("Поиск на паузе", "Search paused")
            SearchPhase.INTERRUPTED ->
                localize("Поиск прерван", "Search interrupted")
            SearchPhase.CAN_FIND_MORE, SearchPhase.DONE ->
                localize(
                    "Дополнительные параметры",
                    "Additional parameters",
                )
        }
    // The description explains what each pause or stop means, and every phase has its own text.
    val description =
        when (progress.phase) {
            SearchPhase.SEARCHING, SearchPhase.AUDIT ->
                localize(
                    "Окно можно свернуть: поиск идёт в фоне. На время мониторинга, записи CSV и чтения DTC он встаёт на паузу и продолжается сам.",
                    "You can minimize this window: the search runs in the background. It pauses during monitoring, CSV recording and DTC reading and resumes on its own.",
                )
            SearchPhase.PAUSED_LINK ->
                localize(
                    "Поиск новых параметров приостановлен после потери связи. Выбранные параметры опрашиваются.",
                    "The search for new parameters is paused after the connection was lost. Selected parameters are still polled.",
                )
            SearchPhase.PAUSED_CSV ->
                localize(
                    "Поиск новых параметров приостановлен на время записи CSV. После записи он продолжится.",
                    "The search for new parameters is paused while CSV is recording. It continues after the recording.",
                )
            SearchPhase.INTERRUPTED ->
                localize(
                    "Найденные параметры сохранены. Поиск можно запустить снова.",
                    "Found parameters are saved. The search can be started again.",
                )
            SearchPhase.CAN_FIND_MORE ->
                localize(
                    "Полный поиск ещё не выполнялся — он может найти дополнительные параметры.",
                    "A full search has not run yet — it may find additional parameters.",
                )
            SearchPhase.DONE ->
                localize(
                    "Поиск завершён.",
                    "Search complete.",
                )
        }
    // Dismissing the dialog and pressing Minimize both call onClose. Neither calls onStop.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = DesktopTheme.surfaceColor,
        shape = RoundedCornerShape(18.dp),
        confirmButton = {
            PowerButton(
                title = localize("Свернуть", "Minimize"),
                primary = false,
                onClick = onClose,
            )
        },
        dismissButton = {
            if (progress.isScanning) {
                // The secondary button has three cases. While scanning it stops the search.
                // Otherwise, if the caller passed onResume, it resumes the search. In every other
                // case it offers a full search, which stays disabled unless canStart is true.
                PowerButton(
                    title = localize("Остановить поиск", "Stop search"),
                    onClick = onStop,
                )
            } else if (onResume != null) {
                PowerButton(
                    title = localize("Возобновить поиск", "Resume search"),
                    onClick = onResume,
                )
            } else {
                PowerButton(
                    title = localize("Полный поиск параметров", "Full parameter search"),
                    enabled = canStart,
                    onClick = onStart,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 440.dp, max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    SearchRing(progress)
                    // Weight 1f gives the title and description all of the width the ring leaves
                    // free.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            title,
                            color = DesktopTheme.onBackgroundColor,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            description,
                            color = DesktopTheme.onSurfaceColor,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        // The percentage line appears only while scanning with a known fraction.
                        // It truncates the same way as the chip.
                        progress.fraction?.takeIf { progress.isScanning }?.let { fraction ->
                            Text(
                                "${(fraction * 100).toInt()}%",
                                color = DesktopTheme.primaryColor,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each stage gets one tinted row with its mark, title and detail.
                    progress.stages.forEach { stage ->
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .background(
                                        DesktopTheme.primaryVariantColor,
                                        RoundedCornerShape(10.dp),
                                    ).padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The fixed 18dp box keeps titles aligned whether the mark is a
                            // spinner or a glyph.
                            Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                                StageMark(stage.state)
                            }
                            // The title takes the remaining width and is ellipsized, which leaves
                            // room for the detail on the right.
                            Text(
                                text = stage.title,
                                modifier = Modifier.weight(1f),
                                color = DesktopTheme.onBackgroundColor,
                                fontSize = 13.sp,
                                fontWeight = if (stage.state == StageState.RUNNING) FontWeight.SemiBold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = stage.detail,
                                color = DesktopTheme.onSurfaceColor,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                // The deferred-PID hint is shown in every phase except DONE.
                if (standard.deferred > 0 && progress.phase != SearchPhase.DONE) {
                    Text(
                        localize(
                            "Доступно для полного поиска: ${standard.deferred} PID",
                            "Available for a full search: ${standard.deferred} PIDs",
                        ),
                        color = DesktopTheme.onSurfaceColor,
                        fontSize = 12.sp,
                    )
                }

                // The standard search notice is hidden during the audit.
                if (progress.phase != SearchPhase.AUDIT) {
                    standard.notice?.let {
                        Text(text = it, color = DesktopTheme.onSurfaceColor, fontSize = 12.sp)
                    }
                }
                vehicleMemory?.let {
                    Text(text = it, color = DesktopTheme.onSurfaceColor, fontSize = 12.sp)
                }
                enhanced.notice?.let {
                    Text(text = it, color = DesktopTheme.onSurfaceColor, fontSize = 12.sp)
                }
                // The toggle appears only when unavailable PIDs exist. Its label switches between
                // show and hide and includes their count.
                if (unavailable.isNotEmpty()) {
                    Text(
                        text =
                            if (showUnavailable) {
                                localize(
                                    "Скрыть недоступные (${unavailable.size})",
                                    "Hide unavailable (${unavailable.size})",
                                )
                            } else {
                                localize(
                                    "Недоступные (${unavailable.size})",
                                    "Unavailable (${unavailable.size})",
                                )
                            },
                        modifier = Modifier.clickable(role = Role.Button, onClick = onToggleUnavailable),
                        color = DesktopTheme.warningColor,
                        fontSize = 12.sp,
                    )
                    if (showUnavailable) {
                        // The expanded list is capped at 140dp tall and scrolls beyond that.
                        SubtleScrollColumn(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 140.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            unavailable.forEach {
                                // Each line shows the PID, its name and its notice.
                                Text(
                                    text = "${it.pid} · ${it.name}: ${it.notice}",
                                    color = DesktopTheme.onSurfaceColor,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
