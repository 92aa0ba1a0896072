/*
 * Holds the observable state of a log viewport so Compose recomposes when it changes: the loaded
 * document, the visible time window, vertical range, drag selection, table sorting and search, and
 * panel settings. Time windows go through setView, which clamps them to the document's span. Both
 * applyUpdate and resetView change the time window only when a selection is loaded.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvitia.desktop.log.GraphRectangle
import com.talvitia.desktop.log.GraphYRange
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.MeasureUnit
import com.talvitia.desktop.log.RowFinder
import com.talvitia.desktop.log.SeriesRange
import com.talvitia.desktop.log.TimeSelection
import com.talvitia.desktop.settings.GraphPreferences
import kotlin.math.max
import kotlin.math.ulp

class ViewportState(
    initialMode: Boolean = false,
    preferences: GraphPreferences = GraphPreferences(),
) {
    var selection by mutableStateOf<LogDocument?>(null)
    var label by mutableStateOf<String?>(null)
    /**
     * Stored as an Int, with true becoming 1 and false 0.
     */
    var mode by mutableStateOf(if (initialMode) 1 else 0)
    var visibleIds by mutableStateOf(emptySet<Int>())
    var hiddenIds by mutableStateOf(emptySet<Int>())
    var isLocked by mutableStateOf(false)
    val events = mutableStateListOf<MeasureUnit>()
    var highlightedId by mutableStateOf<Int?>(null)
    var seriesRanges by mutableStateOf<List<SeriesRange?>?>(null)
    var rowFinder by mutableStateOf<RowFinder?>(null)
    var pinnedRowIndex by mutableStateOf<Int?>(null)
    var left by mutableStateOf(0.0)
    var right by mutableStateOf(1.0)
    var searchQuery by mutableStateOf("")
    var title by mutableStateOf("")
    var sortColumn by mutableStateOf(0)
    var sortDescending by mutableStateOf(false)
    var timeFrom by mutableStateOf("")
    var timeTo by mutableStateOf("")
    var scrollToRow by mutableStateOf<Int?>(null)
    /**
     * The preference's seconds are shown as text with a trailing .0 dropped, so 5.0 shows as 5
     * while 2.5 stays 2.5.
     */
    var gapText by mutableStateOf(preferences.gapSeconds.toString().removeSuffix(".0"))
    /**
     * Falls back to CURSOR when the stored interaction name matches no CanvasTool constant.
     */
    var tool by mutableStateOf(runCatching { CanvasTool.valueOf(preferences.interaction) }.getOrDefault(CanvasTool.CURSOR))
    var dragState by mutableStateOf<TimeSelection?>(null)
    var yRange by mutableStateOf(GraphYRange())
    var showPointLabels by mutableStateOf(preferences.showLabels)
    var showSidePanel by mutableStateOf(preferences.valuesVisible)
    var sidePanelWidth by mutableStateOf(288f)
    /**
     * This is a plain field, not Compose state, so writing it triggers no recomposition.
     */
    var pendingRange: Pair<Long, Long>? = null
    val heights = mutableStateMapOf<Int, Float>()

    fun applyUpdate(rect: GraphRectangle) {
        // The window is clamped against the current selection, so a rectangle outside the document
        // still yields a valid window.
        setView(rect.time.start, rect.time.end)
        // This is set even when no selection is loaded and setView returned early.
        yRange = rect.y
        dragState = rect.time
    }

    fun resetView() {
        val current = selection ?: return
        left = current.minTime
        // Keeps the window at least 0.01 wide when a document has a single time, so min = max = 3
        // gives a window from 3 to 3.01.
        right = max(current.maxTime, left + 0.01)
        yRange = GraphYRange()
    }

    // Clamps the requested window to the document's time span, keeping it at least 0.01 wide.
    fun setView(start: Double, end: Double) {
        val current = selection ?: return
        val min = current.minTime
        val max = max(current.maxTime, min + 0.01)
        val span = max - min
        val width = (end - start).coerceIn(minOf(0.01, span), span)
        // The window covers (almost) the whole span: show everything.
        if (span - width <= span.ulp * 4) {
            left = min
            right = max
            return
        }
        // This is the largest start that still fits the window. For example, min 0, max 10, start
        // 8 and end 12 give width 4 and limit 6, so the window becomes 6 to 10.
        val limit = max(min, max - width)
        left = start.coerceIn(min, limit)
        right = minOf(max, left + width)
    }
}
