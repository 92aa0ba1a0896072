/*
 * Draws a zoomable, pannable time chart of a log document in which each visible parameter is
 * scaled to a percentage of its own range, with an overview strip beneath it and an optional side
 * panel of cursor values. Column ranges and a row finder are computed once in the background and
 * kept in the shared ViewportState, while line segments are rebuilt off the main thread whenever
 * the visible parameters, time window, canvas width or gap setting change. Gestures on the canvas
 * change the view through state.setView and state.yRange. Pixel conversions in the chart go
 * through layoutPlot with the same four insets, so drawing, hit testing, label placement and
 * gestures agree on one plot area. A cursor row, either pinned by a tap or following the pointer,
 * drives the vertical marker, the value dots and the leader-lined labels, and TimeNavigator shows
 * the current window against the whole log.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.GraphYRange
import com.talvitia.desktop.log.LabelLayout
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.PlotPoint
import com.talvitia.desktop.log.PointLabelSize
import com.talvitia.desktop.log.RowFinder
import com.talvitia.desktop.log.TimeTick
import com.talvitia.desktop.log.buildRows
import com.talvitia.desktop.log.buildSegments
import com.talvitia.desktop.log.columnRanges
import com.talvitia.desktop.log.layoutPlot
import com.talvitia.desktop.log.niceTicks
import com.talvitia.desktop.log.pageSize
import com.talvitia.desktop.log.visibleRange
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/** Все параметры на одном графике; каждая серия вписана в 0–100% своего диапазона — видно всплески от любого источника. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CombinedLogGraph(modifier: Modifier, doc: LogDocument, state: ViewportState) {
    // Stays empty until the background effect below fills state.seriesRanges, so lookups by series
    // id through getOrNull simply find nothing on the first frames.
    val ranges = state.seriesRanges ?: emptyList()
    // Диапазоны параметров и поиск строк считаются один раз на документ, в фоне.
    LaunchedEffect(doc) {
        // Each field is filled only while it is still null, so a restart of this effect does not
        // repeat work that ViewportState already holds.
        if (state.seriesRanges == null) {
            state.seriesRanges = withContext(Dispatchers.Default) { columnRanges(doc) }
        }
        if (state.rowFinder == null) {
            // The finder is built over doc.rows, and rowIndexAt relies on it; until it exists,
            // rowIndexAt returns null and no cursor row can be hovered or pinned.
            state.rowFinder = withContext(Dispatchers.Default) { RowFinder(doc.rows) }
        }
    }
    // Подсветку снимаем, если параметр больше не выбран.
    LaunchedEffect(state.visibleIds) {
        // A highlight on a series that has been hidden would otherwise keep dimming every visible
        // series to alpha 0.32 with nothing drawn in full.
        if (state.highlightedId !in state.visibleIds) state.highlightedId = null
    }

    // These starting sizes are used only until onSizeChanged reports the real canvas size in
    // pixels; segment building and hit testing read them.
    var canvasWidth by remember { mutableStateOf(1000) }
    var canvasHeight by remember { mutableStateOf(500) }
    var showSettings by remember { mutableStateOf(false) }
    // Loaded once per composition from the classpath; if the resource is missing the value is null
    // and the draw block skips the image.
    val background = remember {
        Thread.currentThread().contextClassLoader
            .getResourceAsStream("log-chart-background.png")
            ?.use { loadImageBitmap(it) }
    }
    // Keyed on doc, so opening another document starts with no segments instead of drawing the old
    // document's lines.
    var seriesSegments by remember(doc) { mutableStateOf<Map<Int, List<List<PlotPoint>>>>(emptyMap()) }
    var loading by remember { mutableStateOf(true) }
    // Parses the gap field and falls back to 2.0 on anything unusable: "1.5" gives 1.5, while
    // "abc", "0", "-3" and "NaN" (not finite) all give 2.0.
    val gap = state.gapText.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: 2.0

    // Compose cancels and restarts this effect whenever any key changes, so an outdated build
    // never reaches seriesSegments; the new run sets loading back to true first.
    LaunchedEffect(doc, state.visibleIds, state.left, state.right, canvasWidth, gap) {
        loading = true
        // The view is copied into locals before switching threads so the background work uses one
        // consistent window even if state changes meanwhile.
        val ids = state.visibleIds
        val start = state.left
        val end = state.right
        seriesSegments = withContext(Dispatchers.Default) {
            // Runs on Dispatchers.Default with the current canvas width wrapped in a fresh state
            // object; its result becomes the per-series map of point lists that the draw block
            // turns into paths.
            BuildRowsLambda(ids, doc, start, end, gap, mutableStateOf(canvasWidth))(this)
        }
        loading = false
    }

    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Pointer handlers below are keyed only on doc and are not restarted when the view moves;
    // reading the window through these updated states gives them the current bounds.
    val viewStart by rememberUpdatedState(state.left)
    val viewEnd by rememberUpdatedState(state.right)

    // Set by the Press event and cleared by Release or cancelGesture; a null value stops panning
    // and means no press origin is known.
    var pressPosition by remember { mutableStateOf<Offset?>(null) }
    var selectionStart by remember { mutableStateOf<Offset?>(null) }
    var selectionEnd by remember { mutableStateOf<Offset?>(null) }
    var selecting by remember { mutableStateOf(false) }
    // Snapshot of the view and Y range taken at drag start, so each pan step is computed from the
    // start state plus the total pointer offset rather than accumulated deltas.
    var dragViewStart by remember { mutableStateOf(0.0) }
    var dragViewEnd by remember { mutableStateOf(1.0) }
    var dragYRange by remember { mutableStateOf(GraphYRange()) }
    val focusRequester = remember { FocusRequester() }
    var hoverIndex by remember { mutableStateOf<Int?>(null) }

    // Clears the selection and forgets the press origin; after Esc mid-drag, onDrag falls into the
    // pan branch, finds pressPosition null and returns, and onDragEnd sees selecting false, so the
    // gesture neither pans nor zooms.
    fun cancelGesture() {
        selecting = false
        selectionStart = null
        selectionEnd = null
        pressPosition = null
    }

    // Maps a time value to the nearest row inside the current window; null when the finder is not
    // built yet or it finds no row.
    fun rowIndexAt(time: Double): Int? = state.rowFinder?.nearestInRange(time, viewStart, viewEnd)

    // Курсор: закреплённая строка, иначе строка под указателем в режиме курсора.
    val cursorIndex = state.pinnedRowIndex ?: hoverIndex.takeIf { state.tool == CanvasTool.CURSOR }
    // doc.rows is indexed directly, so a pinned or hovered index must still be valid for the
    // current document.
    val cursorRow = cursorIndex?.let { doc.rows[it] }

    // One entry per visible column at the cursor row; each entry carries column, raw value, unit
    // and an optional percent used below for dots and labels.
    val cursorValues = remember(doc, cursorIndex, state.visibleIds, ranges) {
        cursorIndex?.let { buildRows(doc, it, state.visibleIds, ranges) } ?: emptyList()
    }
    // Text is measured once per cursor value set; the keys include density and font scale because
    // the 9 sp size turns into different pixel sizes when either changes.
    val labelLayouts = remember(cursorValues, density.density, density.fontScale) {
        cursorValues.associate { entry ->
            entry.column to measurer.measure(
                "${entry.raw} ${entry.unit}".trim(),
                TextStyle(
                    color = seriesColors[entry.column % seriesColors.size].copy(alpha = 0.9f),
                    fontSize = 9.sp,
                    fontFamily = DesktopTheme.baseFontFamily
                ),
                softWrap = false,
                maxLines = 1
            )
        }
    }
    // The insets 52/16/18/36 dp must match every other layoutPlot call here. Otherwise labels would
    // dodge lines at positions other than where they are drawn.
    val segmentIndex = remember(
        seriesSegments, ranges, canvasWidth, canvasHeight, state.yRange, state.left, state.right, density.density
    ) {
        // The area is built from the current canvas pixel size, and the index is rebuilt whenever
        // the segments, ranges, view or size change, so it always describes the lines as they are
        // drawn now.
        val area = with(density) {
            layoutPlot(canvasWidth.toFloat(), canvasHeight.toFloat(), 52.dp.toPx(), 16.dp.toPx(), 18.dp.toPx(), 36.dp.toPx())
        }
        buildSegments(seriesSegments, ranges, area, state.left, state.right, state.yRange)
    }
    // Placements are computed only for a cursor row whose time lies inside the window; otherwise
    // the list is empty and no labels are drawn.
    val placements = remember(
        cursorValues, cursorIndex, canvasWidth, canvasHeight, state.yRange, state.left, state.right, labelLayouts, segmentIndex
    ) {
        with(density) {
            val area = layoutPlot(canvasWidth.toFloat(), canvasHeight.toFloat(), 52.dp.toPx(), 16.dp.toPx(), 18.dp.toPx(), 36.dp.toPx())
            if (cursorRow != null && cursorRow.time in state.left..state.right) {
                // Entries with no percent or with a percent outside the Y range are dropped, so a
                // value scrolled off the chart gets no label box.
                val sizes = cursorValues.mapNotNull { entry ->
                    entry.percent?.takeIf { it in state.yRange.min..state.yRange.max }?.let { value ->
                        val layout = labelLayouts.getValue(entry.column)
                        // Each box is positioned at the pixel height of its value, with the
                        // measured text width and height, so the placer can stack or shift boxes
                        // around the cursor x.
                        PointLabelSize(entry.column, area.valueToPixelY(value, state.yRange), layout.size.width.toFloat(), layout.size.height.toFloat())
                    }
                }
                // Receives the cursor's pixel x, the plot area, two spacing values in pixels and
                // the segment index built from the same insets; the result lists boxes by column
                // with left, top, width and height.
                LabelLayout.placeLabels(
                    sizes, area.valueToPixelX(cursorRow.time, state.left, state.right), area, 3.dp.toPx(), segmentIndex, 6.dp.toPx()
                )
            } else {
                emptyList()
            }
        }
    }

    val scrollState = rememberScrollState()
    BoxWithConstraints(modifier) {
        // The chart page size comes from the available width; when the canvas plus the side panel
        // is wider than the viewport, the Row below scrolls horizontally.
        val canvasSize = pageSize(maxWidth.value)
        val canvasHeightDp = canvasSize.height.dp
        val canvasWidthDp = canvasSize.width.dp
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            CombinedLogToolbar(
                doc,
                state,
                cursorIndex,
                {
                    // Clearing both the pin and the hover removes the cursor at once; the hover
                    // returns on the next pointer move in cursor mode.
                    state.pinnedRowIndex = null
                    hoverIndex = null
                },
                { showSettings = true }
            )
            if (showSettings) {
                AlertDialog(
                    onDismissRequest = { showSettings = false },
                    confirmButton = {
                        TextButton(onClick = { showSettings = false }) { Text("OK") }
                    },
                    title = { Text(localize("Настройки графика", "Chart settings")) },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                localize(
                                    "\u041a\u043e\u043b\u0435\u0441\u043e \u2014 \u043c\u0430\u0441\u0448\u0442\u0430\u0431 \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434 \u0443\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u0435\u043c. \u0421\u0434\u0432\u0438\u0433 \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0430\u0435\u0442 \u0432\u0438\u0434 \u043f\u043e X \u0438 Y. \u0412\u044b\u0434\u0435\u043b\u0438\u0442\u0435 \u043f\u0440\u044f\u043c\u043e\u0443\u0433\u043e\u043b\u044c\u043d\u0438\u043a: \u043f\u043e\u0441\u043b\u0435 \u043e\u0442\u043f\u0443\u0441\u043a\u0430\u043d\u0438\u044f \u043c\u044b\u0448\u0438 \u043e\u043d \u0441\u0440\u0430\u0437\u0443 \u0443\u0432\u0435\u043b\u0438\u0447\u0438\u0442\u0441\u044f. Esc \u043e\u0442\u043c\u0435\u043d\u044f\u0435\u0442 \u0436\u0435\u0441\u0442. \u0414\u0432\u043e\u0439\u043d\u043e\u0439 \u0449\u0435\u043b\u0447\u043e\u043a \u2014 \u0432\u0435\u0441\u044c \u043b\u043e\u0433 \u0438 Y 0\u2013105%.",
                                    "Wheel \u2014 time zoom under the pointer. Pan moves the view along X and Y. Select a rectangle: it zooms in as soon as you release the mouse. Esc cancels the gesture. Double-click \u2014 whole log and Y 0\u2013105%."
                                )
                            )
                            Text(
                                localize(
                                    "\u041a\u0430\u0436\u0434\u044b\u0439 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u043f\u0440\u0438\u0432\u0435\u0434\u0451\u043d \u043a 0\u2013100% \u0441\u0432\u043e\u0435\u0433\u043e \u0434\u0438\u0430\u043f\u0430\u0437\u043e\u043d\u0430 \u0437\u0430 \u0432\u0435\u0441\u044c \u043b\u043e\u0433. \u0412 \u043b\u0435\u0433\u0435\u043d\u0434\u0435 \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u044b \u0440\u0435\u0430\u043b\u044c\u043d\u044b\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f.",
                                    "Each parameter is scaled to 0\u2013100% of its range over the whole log. The legend shows the real values."
                                )
                            )
                            // Uses the same test as the gap parse above, so the field is marked as
                            // an error exactly when the chart is silently using the 2.0 fallback.
                            val gapValid = state.gapText.toDoubleOrNull()?.let { it.isFinite() && it > 0.0 } == true
                            OutlinedTextField(
                                value = state.gapText,
                                onValueChange = { state.gapText = it },
                                label = { Text(localize("Разрыв линии, с", "Line gap, s")) },
                                isError = !gapValid,
                                singleLine = true
                            )
                        }
                    }
                )
            }
            Box(Modifier.fillMaxWidth()) {
                Row(
                    Modifier
                        .horizontalScroll(scrollState)
                        .padding(bottom = 14.dp)
                        .height(canvasHeightDp + 44.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Column(
                        Modifier.width(canvasWidthDp).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Box(
                            Modifier
                                .size(canvasWidthDp, canvasHeightDp)
                                .background(DesktopTheme.backgroundColor, RoundedCornerShape(10.dp))
                                .onPointerEvent(PointerEventType.Exit) { hoverIndex = null }
                        ) {
                            Canvas(
                                Modifier
                                    .fillMaxSize()
                                    .onSizeChanged { sz ->
                                        canvasWidth = sz.width
                                        // Writing these states restarts the segment build and
                                        // recomputes the segment index, label placements and every
                                        // hit test that reads canvasWidth and canvasHeight.
                                        canvasHeight = sz.height
                                    }
                                    .focusRequester(focusRequester)
                                    .onKeyEvent { event ->
                                        if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                                            // Esc reaches this handler only while the canvas has
                                            // focus, which the Press handler requests on every
                                            // press.
                                            cancelGesture()
                                            true
                                        } else {
                                            false
                                        }
                                    }
                                    .focusable()
                                    .pointerInput(doc) {
                                        // The double tap calls state.resetView, and a single tap
                                        // acts only in cursor mode.
                                        detectTapGestures(
                                            onDoubleTap = { state.resetView() },
                                            onTap = { position ->
                                                if (state.tool == CanvasTool.CURSOR) {
                                                    // Inside pointerInput, size is the canvas pixel
                                                    // size, so this area matches the one the draw block
                                                    // uses.
                                                    val area = layoutPlot(
                                                        size.width.toFloat(), size.height.toFloat(),
                                                        52.dp.toPx(), 16.dp.toPx(), 18.dp.toPx(), 36.dp.toPx()
                                                    )
                                                    // Toggles the pin: the first tap pins the row
                                                    // nearest the tapped time (or stays unpinned if none
                                                    // is found), and the next tap unpins wherever it
                                                    // lands.
                                                    state.pinnedRowIndex = if (state.pinnedRowIndex == null) {
                                                        rowIndexAt(area.pixelXToValue(position.x, viewStart, viewEnd))
                                                    } else {
                                                        null
                                                    }
                                                }
                                            }
                                        )
                                    }
                                    .pointerInput(doc) {
                                        detectDragGestures(
                                            onDragStart = { position ->
                                                if (state.tool == CanvasTool.SELECT) {
                                                    // The drag is reported only after the pointer has
                                                    // moved some distance; starting the rectangle at the
                                                    // press position, when known, anchors it where the
                                                    // button went down.
                                                    selecting = true
                                                    selectionStart = pressPosition ?: position
                                                    selectionEnd = position
                                                } else {
                                                    // Pan mode records the window and Y range here;
                                                    // onDrag measures everything against these values
                                                    // and the press origin.
                                                    dragViewStart = viewStart
                                                    dragViewEnd = viewEnd
                                                    dragYRange = state.yRange
                                                }
                                            },
                                            onDragEnd = {
                                                val start = selectionStart
                                                val end = selectionEnd
                                                if (selecting && start != null && end != null) {
                                                    val area = layoutPlot(
                                                        size.width.toFloat(), size.height.toFloat(),
                                                        52.dp.toPx(), 16.dp.toPx(), 18.dp.toPx(), 36.dp.toPx()
                                                    )
                                                    // Only the horizontal extent of the rectangle is
                                                    // applied; its vertical extent does not change the Y
                                                    // range.
                                                    state.setView(
                                                        area.pixelXToValue(min(start.x, end.x), viewStart, viewEnd),
                                                        area.pixelXToValue(max(start.x, end.x), viewStart, viewEnd)
                                                    )
                                                }
                                                cancelGesture()
                                            },
                                            onDragCancel = { cancelGesture() },
                                            onDrag = { change, _ ->
                                                change.consume()
                                                if (selecting) {
                                                    // While selecting, the drag only moves the
                                                    // rectangle's free corner, and the view changes on
                                                    // release.
                                                    selectionEnd = change.position
                                                } else {
                                                    // With no press origin, as after Esc or a release,
                                                    // the pan step is skipped.
                                                    val origin = pressPosition ?: return@detectDragGestures
                                                    val area = layoutPlot(
                                                        size.width.toFloat(), size.height.toFloat(),
                                                        52.dp.toPx(), 16.dp.toPx(), 18.dp.toPx(), 36.dp.toPx()
                                                    )
                                                    // Example: a window of 10–30 s on an 800 px wide
                                                    // area, with the pointer 200 px left of the origin,
                                                    // gives shift = 200 / 800 × 20 = 5, so the view
                                                    // becomes 15–35 s.
                                                    val shift = (origin.x - change.position.x) / area.width * (dragViewEnd - dragViewStart)
                                                    state.setView(dragViewStart + shift, dragViewEnd + shift)
                                                    // Example: a range of 0–100 on a 400 px tall area,
                                                    // with the pointer 100 px below the origin, gives
                                                    // yShift = 25, so the range becomes 25–125.
                                                    val yShift = (change.position.y - origin.y) / area.height * (dragYRange.max - dragYRange.min)
                                                    state.yRange = GraphYRange(dragYRange.min + yShift, dragYRange.max + yShift)
                                                }
                                            }
                                        )
                                    }
                                    .onPointerEvent(PointerEventType.Press) { event ->
                                        pressPosition = event.changes.firstOrNull()?.position
                                        focusRequester.requestFocus()
                                    }
                                    .onPointerEvent(PointerEventType.Release) { pressPosition = null }
                                    .onPointerEvent(PointerEventType.Scroll) { event ->
                                        val change = event.changes.firstOrNull() ?: return@onPointerEvent
                                        // The wheel is swallowed while a rectangle is being drawn,
                                        // so the window cannot change under the selection.
                                        if (selecting) {
                                            change.consume()
                                            return@onPointerEvent
                                        }
                                        // Purely horizontal wheel input is left alone, so it can
                                        // reach other handlers such as the outer horizontal
                                        // scroll.
                                        if (change.scrollDelta.y == 0f) return@onPointerEvent
                                        val area = layoutPlot(
                                            canvasWidth.toFloat(), canvasHeight.toFloat(),
                                            52.dp.toPx(), 16.dp.toPx(), 18.dp.toPx(), 36.dp.toPx()
                                        )
                                        val position = change.position
                                        // Zooms only when the pointer is over the plot area; wheel
                                        // input elsewhere stays unconsumed.
                                        if (position.x in area.left..(area.left + area.width) &&
                                            position.y in area.top..(area.top + area.height)
                                        ) {
                                            val anchor = area.pixelXToValue(position.x, state.left, state.right)
                                            // The window is scaled around the time under the
                                            // pointer; 1.25 and 0.8 are reciprocals, so one step
                                            // each way returns the same span factor (1.25 × 0.8 =
                                            // 1.0).
                                            val zoomed = visibleRange(
                                                state.left, state.right, anchor,
                                                if (change.scrollDelta.y > 0f) 1.25 else 0.8
                                            )
                                            state.setView(zoomed.first, zoomed.second)
                                            change.consume()
                                        }
                                    }
                                    .onPointerEvent(PointerEventType.Move) { event ->
                                        if (state.pinnedRowIndex == null && state.tool == CanvasTool.CURSOR) {
                                            val change = event.changes.firstOrNull()
                                            if (change != null) {
                                                val area = layoutPlot(
                                                    canvasWidth.toFloat(), canvasHeight.toFloat(),
                                                    52.dp.toPx(), 16.dp.toPx(), 18.dp.toPx(), 36.dp.toPx()
                                                )
                                                val position = change.position
                                                // Outside the plot area the hover is cleared, so the
                                                // cursor line does not stick to the last row near an
                                                // edge.
                                                hoverIndex = if (position.x in area.left..(area.left + area.width) &&
                                                    position.y in area.top..(area.top + area.height)
                                                ) {
                                                    rowIndexAt(area.pixelXToValue(position.x, state.left, state.right))
                                                } else {
                                                    null
                                                }
                                            }
                                        }
                                    }
                            ) {
                                // Here size is the draw scope size in pixels, and the insets equal
                                // those used by the pointer handlers and the remembered
                                // computations.
                                val area = layoutPlot(size.width, size.height, 52.dp.toPx(), 16.dp.toPx(), 18.dp.toPx(), 36.dp.toPx())
                                if (background != null) {
                                    // Fits the image inside the area while keeping its aspect
                                    // ratio; example: a 1000×500 image in an 800×600 area gives
                                    // scale min(0.8, 1.2) = 0.8, so it is drawn at 800×400 and
                                    // offset 100 px down to center it.
                                    val scale = min(area.width / background.width, area.height / background.height)
                                    // The lower limit of 1 px keeps the target size non-zero on
                                    // very small canvases.
                                    val imageWidth = (background.width * scale).toInt().coerceAtLeast(1)
                                    val imageHeight = (background.height * scale).toInt().coerceAtLeast(1)
                                    clipRect(area.left, area.top, area.left + area.width, area.top + area.height) {
                                        drawImage(
                                            background,
                                            dstOffset = IntOffset(
                                                (area.left + (area.width - imageWidth) / 2).toInt(),
                                                (area.top + (area.height - imageHeight) / 2).toInt()
                                            ),
                                            dstSize = IntSize(imageWidth, imageHeight),
                                            alpha = 0.12f
                                        )
                                    }
                                }

                                val axisStyle = TextStyle(color = DesktopTheme.disabledColor, fontSize = 11.sp)
                                // When the Y range equals the default-constructed value, fixed
                                // ticks at 0, 20, 40, 60, 80 and 100 are drawn; any other range
                                // asks niceTicks for about five ticks.
                                val yTicks = if (state.yRange == GraphYRange()) {
                                    (0..100 step 20).map { TimeTick(it.toDouble(), it.toString()) }
                                } else {
                                    niceTicks(state.yRange.min, state.yRange.max, 5)
                                }
                                for (tick in yTicks) {
                                    val y = area.valueToPixelY(tick.time, state.yRange)
                                    drawLine(DesktopTheme.secondaryColor, Offset(area.left, y), Offset(area.left + area.width, y))
                                    // Each label sits 46 dp left of the plot area and is raised 7
                                    // dp so the text lines up with its grid line.
                                    drawText(
                                        measurer,
                                        "${tick.label}%",
                                        Offset(area.left - 46.dp.toPx(), y - 7.dp.toPx()),
                                        axisStyle
                                    )
                                }

                                // The number of time ticks follows the width: an 800 px area at
                                // density 1 gives 800 / 110 ≈ 7.27, so 7 ticks, always kept within
                                // 2 to 10.
                                val timeTicks = niceTicks(
                                    state.left, state.right,
                                    (area.width / 110.dp.toPx()).toInt().coerceIn(2, 10)
                                )
                                for (tick in timeTicks) {
                                    val x = area.valueToPixelX(tick.time, state.left, state.right)
                                    drawLine(DesktopTheme.secondaryColor, Offset(x, area.top), Offset(x, area.top + area.height))
                                    val layout = measurer.measure(tick.label + localize(" \u0441", " s"), axisStyle)
                                    // Centers the label on its tick but keeps it inside the
                                    // canvas; the coerceAtLeast(0f) keeps the upper limit valid,
                                    // since coerceIn throws when its maximum falls below its
                                    // minimum.
                                    val labelX = (x - layout.size.width / 2)
                                        .coerceIn(0f, (size.width - layout.size.width).coerceAtLeast(0f))
                                    drawText(layout, topLeft = Offset(labelX, area.top + area.height + 8.dp.toPx()))
                                }

                                // Clipping keeps lines, the cursor, the selection and the labels
                                // inside the plot rectangle, away from the axis labels.
                                clipRect(area.left, area.top, area.left + area.width, area.top + area.height) {
                                    // While a build is running the segments still belong to the
                                    // previous window, so lines are hidden until the new ones
                                    // arrive.
                                    if (!loading) {
                                        // Выделенная серия рисуется последней, поверх остальных.
                                        for (id in state.visibleIds.sortedWith(SelectionComparator(state))) {
                                            // A series without a computed range yet is skipped,
                                            // because its values cannot be turned into
                                            // percentages.
                                            val range = ranges.getOrNull(id) ?: continue
                                            // When one series is highlighted, all others fade to
                                            // alpha 0.32, and the highlighted series also gets the
                                            // thicker 3 dp stroke.
                                            val color = seriesColors[id % seriesColors.size].copy(
                                                alpha = if (state.highlightedId != null && state.highlightedId != id) 0.32f else 1f
                                            )
                                            for (segment in seriesSegments[id] ?: emptyList()) {
                                                val path = Path()
                                                // Each inner list becomes its own path, so separate
                                                // lists are never joined by a line across the space
                                                // between them.
                                                segment.forEachIndexed { index, point ->
                                                    val x = area.valueToPixelX(point.time, state.left, state.right)
                                                    // percentOf scales the raw value into its series'
                                                    // range, which is what puts series with very
                                                    // different units on one Y axis.
                                                    val y = area.valueToPixelY(range.percentOf(point.value), state.yRange)
                                                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                                                }
                                                val strokeWidth = if (state.highlightedId != id) 1.8.dp.toPx() else 3.dp.toPx()
                                                drawPath(path, color, style = Stroke(strokeWidth))
                                                // Короткий отрезок почти не виден линией — добавляем точки.
                                                if (segment.size <= 2) {
                                                    for (point in segment) {
                                                        drawCircle(
                                                            color,
                                                            2.5.dp.toPx(),
                                                            Offset(
                                                                area.valueToPixelX(point.time, state.left, state.right),
                                                                area.valueToPixelY(range.percentOf(point.value), state.yRange)
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The vertical cursor marker is drawn only when the cursor
                                    // row's time lies inside the visible window.
                                    cursorRow?.takeIf { it.time in state.left..state.right }?.let { row ->
                                        val x = area.valueToPixelX(row.time, state.left, state.right)
                                        drawLine(
                                            DesktopTheme.onErrorColor,
                                            Offset(x, area.top),
                                            Offset(x, area.top + area.height),
                                            strokeWidth = 1.dp.toPx()
                                        )
                                    }

                                    // The rectangle is drawn only during a selection in SELECT
                                    // mode, clamped to the plot area so dragging past an edge does
                                    // not draw outside it.
                                    if (selecting && state.tool == CanvasTool.SELECT) {
                                        val start = selectionStart
                                        val end = selectionEnd
                                        if (start != null && end != null) {
                                            val selLeft = min(start.x, end.x).coerceIn(area.left, area.left + area.width)
                                            val selTop = min(start.y, end.y).coerceIn(area.top, area.top + area.height)
                                            val selRight = max(start.x, end.x).coerceIn(area.left, area.left + area.width)
                                            val selBottom = max(start.y, end.y).coerceIn(area.top, area.top + area.height)
                                            drawRect(
                                                DesktopTheme.successColor.copy(alpha = 0.12f),
                                                Offset(selLeft, selTop),
                                                Size(selRight - selLeft, selBottom - selTop)
                                            )
                                            drawRect(
                                                DesktopTheme.successColor,
                                                Offset(selLeft, selTop),
                                                Size(selRight - selLeft, selBottom - selTop),
                                                style = Stroke(1.dp.toPx())
                                            )
                                        }
                                    }

                                    // Dots are drawn only for values inside the Y range, which
                                    // also makes the non-null assertions on percent below hold.
                                    cursorRow?.takeIf { it.time in state.left..state.right }?.let { row ->
                                        val x = area.valueToPixelX(row.time, state.left, state.right)
                                        cursorValues
                                            .filter { entry -> entry.percent?.let { it in state.yRange.min..state.yRange.max } == true }
                                            .forEach { entry ->
                                                drawCircle(
                                                    seriesColors[entry.column % seriesColors.size],
                                                    3.dp.toPx(),
                                                    Offset(x, area.valueToPixelY(entry.percent!!, state.yRange))
                                                )
                                            }
                                        if (state.showPointLabels) {
                                            for (placement in placements) {
                                                // Placements were made from these same cursorValues,
                                                // so a matching column is expected for every
                                                // placement.
                                                val entry = cursorValues.first { it.column == placement.column }
                                                val point = Offset(x, area.valueToPixelY(entry.percent!!, state.yRange))
                                                // Clamping the value point into the label box gives
                                                // the box's nearest point; example: a point at (300,
                                                // 200) and a box at left 320, top 180, size 60×14
                                                // give a leader end at (320, 194).
                                                val anchor = Offset(
                                                    point.x.coerceIn(placement.left, placement.left + placement.width),
                                                    point.y.coerceIn(placement.top, placement.top + placement.height)
                                                )
                                                drawLine(
                                                    seriesColors[entry.column % seriesColors.size].copy(alpha = 0.9f),
                                                    point,
                                                    anchor,
                                                    strokeWidth = 0.6.dp.toPx()
                                                )
                                                drawText(labelLayouts.getValue(entry.column), topLeft = Offset(placement.left, placement.top))
                                            }
                                        }
                                    }
                                }
                            }
                            // The thin progress bar overlays the top of the canvas while the lines
                            // are hidden during a build.
                            if (loading) {
                                LinearProgressIndicator(Modifier.align(Alignment.TopCenter).fillMaxWidth())
                            }
                            // With no parameters chosen, a centered hint replaces the empty plot.
                            if (state.visibleIds.isEmpty()) {
                                Text(
                                    localize(
                                        "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0441\u0432\u0435\u0440\u0445\u0443",
                                        "Select parameters above"
                                    ),
                                    Modifier.align(Alignment.Center),
                                    color = DesktopTheme.disabledColor
                                )
                            }
                        }
                        TimeNavigator(Modifier.fillMaxWidth().height(12.dp), doc, state)
                        // Shows the window in seconds and the Y range in percent as text, with
                        // numbers formatted by formatAxisValue.
                        Text(
                            localize(
                                formatAxisValue(state.left) + "\u2013" + formatAxisValue(state.right) +
                                    " \u0441 \u00b7 Y " + formatAxisValue(state.yRange.min) + "\u2013" +
                                    formatAxisValue(state.yRange.max) + "%",
                                formatAxisValue(state.left) + "\u2013" + formatAxisValue(state.right) +
                                    " s \u00b7 Y " + formatAxisValue(state.yRange.min) + "\u2013" +
                                    formatAxisValue(state.yRange.max) + "%"
                            ),
                            color = DesktopTheme.disabledColor,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (state.showSidePanel) {
                        // Перетаскиваемый разделитель меняет ширину боковой панели.
                        Box(
                            Modifier
                                .width(6.dp)
                                .fillMaxHeight()
                                .background(DesktopTheme.secondaryColor, RoundedCornerShape(3.dp))
                                // The panel sits to the right of the divider, so dragging
                                // right makes it narrower, kept within 240..420 dp.
                                .pointerInput(Unit, PanPointerHandler(state))
                        )
                        // The panel width is read from state.sidePanelWidth, so the divider's drag
                        // handler resizes it through the shared state.
                        CursorValuesPanel(
                            Modifier.width(state.sidePanelWidth.dp).height(canvasHeightDp),
                            doc,
                            state,
                            cursorIndex
                        )
                    }
                }
                // The scrollbar sits in the 14 dp bottom padding of the Row and follows the same
                // scroll state.
                HorizontalScrollbar(
                    rememberScrollbarAdapter(scrollState),
                    Modifier.align(Alignment.BottomStart).fillMaxWidth()
                )
            }
        }
    }
}

/** Полоса обзора всего лога: щелчок центрирует окно, перетаскивание сдвигает его. */
@Composable
private fun TimeNavigator(modifier: Modifier, doc: LogDocument, state: ViewportState) {
    // The tap handler is keyed on doc only, so it reads the window through these updated states to
    // use the current window width.
    val viewStart by rememberUpdatedState(state.left)
    val viewEnd by rememberUpdatedState(state.right)
    val logStart = doc.minTime
    // The span is at least 0.01 s, so a log whose first and last times are equal still gives a
    // non-zero divisor: with both at 5, the span is 0.01.
    val logSpan = max(doc.maxTime, logStart + 0.01) - logStart
    Canvas(
        modifier
            .background(DesktopTheme.primaryColor, RoundedCornerShape(5.dp))
            .pointerInput(doc) {
                // Example: on a 600 px strip over a 200 s log starting at 0, a tap at x = 150
                // gives center 50; with a 20 s window the view becomes 40–60 s.
                detectTapGestures(onTap = { offset ->
                    val center = logStart + (offset.x / size.width).coerceIn(0f, 1f) * logSpan
                    val half = (viewEnd - viewStart) / 2
                    state.setView(center - half, center + half)
                })
            }
            .pointerInput(doc) {
                // Shifts scale with the whole log, not the window: a 60 px drag on a 600 px strip
                // over a 200 s log moves the view by 20 s.
                detectDragGestures(onDrag = { change, dragAmount ->
                    change.consume()
                    val shift = dragAmount.x / size.width * logSpan
                    state.setView(state.left + shift, state.right + shift)
                })
            }
    ) {
        val windowColor = DesktopTheme.successColor.copy(alpha = 0.35f)
        // Maps the window's start and width from log time onto the strip's pixel width, using the
        // same span as the gestures.
        val windowX = ((state.left - logStart) / logSpan * size.width).toFloat()
        // The window is at least 2 px wide, so a deeply zoomed view stays visible on the strip.
        val windowWidth = ((state.right - state.left) / logSpan * size.width).toFloat().coerceAtLeast(2f)
        val corner = 5.dp.toPx()
        drawRoundRect(
            windowColor,
            Offset(windowX, 0f),
            Size(windowWidth, size.height),
            CornerRadius(corner, corner)
        )
    }
}
