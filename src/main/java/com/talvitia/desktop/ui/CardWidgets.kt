/*
 * Formats card readings and lays out dashboard cards in Compose. formatValue converts a reading to
 * the preferred unit and produces a list of text candidates. FitValue then picks the first
 * candidate and the largest font size that fit the available width. cardColors derives border,
 * background and header colors from the card settings, and an active alert overrides them.
 * computeColumns and resolveSpan size a grid, and SizedGrid packs items into rows drawn through
 * EqualHeightRow so that every cell in a row shares the tallest cell's height.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.cache.AlertState
import com.talvitia.desktop.cache.LayoutMode
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.cache.NumberFormatter
import com.talvitia.desktop.cache.SurfaceRole
import com.talvitia.desktop.cache.UnitConverter
import com.talvitia.desktop.session.NumberText
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Tabular figures give every digit the same width, so a value's width does not jump as its digits
 * change; measureTextWidth measures with this same style so that measured and drawn widths agree.
 */
val TabularNumStyle = TextStyle(fontFeatureSettings = "tnum")

/**
 * toInt keeps the low 32 bits, which the Color(Int) constructor reads as ARGB.
 */
fun Long.toColorLong(): Color = Color(toInt())

fun formatValue(
    value: Double?,
    baseUnit: String,
    settings: LiveCardSettings,
    formatter: (Double?) -> String,
): CardValue {
    val unit = UnitConverter.preferredUnit(baseUnit, settings)
    // A null reading stays null and skips conversion.
    val converted = value?.let { UnitConverter.convert(it, baseUnit, unit) }
    val decimals = settings.decimals
    // Converted values lose the caller's formatter and use the generic one.
    val fmt: (Double?) -> String = if (unit == baseUnit) formatter else NumberText::formatOneDecimal
    // FitValue tries these variants in list order and falls back to the last one, so the list is
    // expected to run from preferred to most compact.
    return CardValue(NumberFormatter.formatCandidates(converted, decimals, fmt), unit)
}

@Composable
fun FitValue(
    value: CardValue,
    color: Color,
    maxSp: Int,
    minSp: Int = 16,
    modifier: Modifier = Modifier,
    unitSp: Int = 12,
) {
    // Picks the first candidate and the biggest size that fit the width, first with the unit
    // beside the value, then with the unit below it.
    BoxWithConstraints(modifier = modifier) {
        val measurer = rememberTextMeasurer()
        val availablePx = constraints.maxWidth
        // The search result is cached until the value, width or size limits change.
        val resolved = remember(value, availablePx, maxSp, minSp) {
            // A blank unit reserves no width and is never drawn.
            val unitWidthPx = if (value.unit.isBlank()) {
                0
            } else {
                // The leading space approximates the gap that separates the value from the unit in
                // the inline row.
                measurer.measure(" " + value.unit, TextStyle(fontSize = unitSp.sp)).size.width
            }
            var chosen: Triple<String, Int, Boolean>? = null
            // Every candidate is tried inline before any stacked layout. For example, with 100px
            // available and a 30px unit, a first candidate that is 80px wide at minSp fails inline
            // (110px), while a 60px second candidate fits (90px), so the second candidate is shown
            // inline rather than the first stacked.
            search@ for (stacked in listOf(false, true)) {
                for (candidate in value.variants) {
                    // Sizes are tried from largest down, so the first fit is the biggest size for
                    // that candidate.
                    for (size in maxSp downTo minSp) {
                        if (measureTextWidth(measurer, candidate, size) + (if (stacked) 0 else unitWidthPx) <= availablePx) {
                            chosen = Triple(candidate, size, stacked)
                            break@search
                        }
                    }
                }
            }
            // When nothing fits even stacked at minSp, the last variant is shown at minSp and may
            // overflow; variants must be non-empty for last() to succeed.
            chosen ?: Triple(value.variants.last(), minSp, true)
        }
        val (text, spSize, stacked) = resolved
        val valueText: @Composable () -> Unit = {
            Text(
                text = text,
                color = color,
                fontSize = spSize.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (spSize + 4).sp,
                softWrap = false,
                maxLines = 1,
                style = TabularNumStyle,
            )
        }
        if (stacked) {
            Column {
                valueText()
                if (value.unit.isNotBlank()) {
                    Text(text = value.unit, color = DesktopTheme.disabledColor, fontSize = unitSp.sp)
                }
            }
        } else {
            // Bottom alignment plus a small bottom padding lifts the unit towards the value's
            // baseline; at 28sp the padding is 4dp, because the integer division truncates.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                valueText()
                if (value.unit.isNotBlank()) {
                    Text(
                        text = value.unit,
                        modifier = Modifier.padding(bottom = (spSize / 7).dp),
                        color = DesktopTheme.disabledColor,
                        fontSize = unitSp.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

fun cardColors(settings: LiveCardSettings, staleness: AlertState?, alertActive: Boolean): CardColors {
    // A null color leaves the theme defaults in place.
    val configured = settings.color?.let { it.toColorLong() }
    var border = DesktopTheme.secondaryColor.copy(alpha = 0.65f)
    var background = DesktopTheme.primaryColor
    var header = DesktopTheme.onBackgroundColor
    if (configured != null) {
        when (settings.colorTarget) {
            SurfaceRole.BORDER -> border = configured
            SurfaceRole.BACKGROUND -> {
                border = configured.copy(alpha = 0.5f)
                // The 16% tint is flattened onto the primary color, so the background stays
                // opaque.
                background = blendColors(configured.copy(alpha = 0.16f), DesktopTheme.primaryColor)
            }
            SurfaceRole.HEADER -> header = configured
        }
    }
    // The alert styling replaces any configured border and background but keeps a configured
    // header color. It applies only when alerts are active and the staleness is present and not
    // NORMAL.
    if (alertActive && staleness != null && staleness != AlertState.NORMAL) {
        border = DesktopTheme.errorColor
        background = blendColors(DesktopTheme.errorColor.copy(alpha = 0.14f), DesktopTheme.primaryColor)
    }
    return CardColors(border = border, background = background, header = header)
}

// Composites a translucent color over another and returns an opaque result.
private fun blendColors(top: Color, bottom: Color): Color {
    // The bottom color's own alpha is ignored. For example, with top alpha 0.16, top red 1.0 and
    // bottom red 0.1, the result's red is 0.16 + 0.084 = 0.244.
    val alpha = top.alpha
    val inv = 1f - alpha
    return Color(
        red = top.red * alpha + bottom.red * inv,
        green = top.green * alpha + bottom.green * inv,
        blue = top.blue * alpha + bottom.blue * inv,
        alpha = 1f,
    )
}

fun computeColumns(
    containerWidth: Dp,
    targetColumnWidth: Dp,
    gap: Dp = 12.dp,
    maxCols: Int = 4
): Int {
    // n columns need n widths and n−1 gaps, so n·(w+g)−g ≤ W, which is n ≤ (W+g)/(w+g). For
    // example, 600dp wide with 180dp targets and 12dp gaps gives 612/192 = 3.18, which truncates
    // to 3 columns.
    val containerW = containerWidth + gap
    val targetItemWithGap = targetColumnWidth + gap
    val n = (containerW / targetItemWithGap).toInt()
    // At least one column is returned even when the container is narrower than the target width.
    return n.coerceIn(1, maxCols)
}

fun resolveSpan(layoutMode: LayoutMode, columns: Int): Int {
    return when (layoutMode) {
        LayoutMode.NORMAL -> 1
        // In a single-column grid, a wide card takes just one column.
        LayoutMode.WIDE -> minOf(2, columns)
        LayoutMode.FULL -> columns
    }
}

@Composable
fun <T> SizedGrid(
    items: List<T>,
    columns: Int,
    span: (T) -> Int,
    gap: Dp = 12.dp,
    content: @Composable (T, Modifier) -> Unit
) {
    // Packs the items into rows holding at most `columns` spans.
    val rows = mutableListOf<MutableList<Pair<T, Int>>>()
    // Starting full forces a new row for the first item, so rows.last() always has a row to
    // return.
    var currentCols = columns
    for (item in items) {
        // Clamping keeps an oversized span from ever exceeding one row.
        val itemSpan = span(item).coerceIn(1, columns)
        // An item that does not fit starts a new row, leaving the rest of the old row empty. For
        // example, with 3 columns and spans 1, 2, 2, the rows are [1, 2] and [2].
        if (currentCols + itemSpan > columns) {
            rows.add(mutableListOf())
            currentCols = 0
        }
        rows.last().add(item to itemSpan)
        currentCols += itemSpan
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
        modifier = Modifier.fillMaxWidth()
    ) {
        rows.forEach { rowItems ->
            val freeSpans = columns - rowItems.sumOf { it.second }
            // Keying on the row's items and the column count keeps each row's composition state
            // with its items when rows shift.
            key(rowItems.map { it.first }, columns) {
                // An empty trailing cell keeps a partial row at its grid width.
                EqualHeightRow(
                    weights = rowItems.map { it.second.toFloat() } +
                        listOfNotNull(freeSpans.takeIf { it > 0 }?.toFloat()),
                    gap = gap,
                ) { index, cellModifier ->
                    rowItems.getOrNull(index)?.let { (item, _) -> content(item, cellModifier) }
                }
            }
        }
    }
}

@Composable
fun EqualHeightRow(
    weights: List<Float>,
    gap: Dp,
    modifier: Modifier = Modifier,
    cell: @Composable (Int, Modifier) -> Unit
) {
    // Measures every cell at its width first, then lays all cells out at the tallest height.
    SubcomposeLayout(modifier.fillMaxWidth()) { constraints ->
        val gapPx = gap.roundToPx()
        // The floor of 1 avoids dividing by zero when no weights are given.
        val totalW = weights.sum().coerceAtLeast(1f)
        val available = (constraints.maxWidth - gapPx * (weights.size - 1)).coerceAtLeast(0)
        // Truncation may leave a few pixels unused at the right edge; for example, 500px with
        // weights 1 and 2 gives 166px and 333px.
        val widths = weights.map { (available * it / totalW).toInt() }
        // Each cell is composed twice under distinct slot ids: once here to find its natural
        // height at the fixed width, and once below for placement.
        val height = weights.indices.maxOfOrNull { i ->
            subcompose("measure-$i") { cell(i, Modifier) }
                .maxOfOrNull { it.measure(Constraints(minWidth = widths[i], maxWidth = widths[i])).height } ?: 0
        } ?: 0
        // Fixed constraints force every cell to the row's tallest height, which the fillMaxHeight
        // modifier lets the cell content fill.
        val placeables = weights.indices.map { i ->
            subcompose("place-$i") { cell(i, Modifier.fillMaxHeight()) }
                .map { it.measure(Constraints.fixed(widths[i], height)) }
        }
        layout(constraints.maxWidth, height) {
            var x = 0
            placeables.forEachIndexed { i, group ->
                group.forEach { it.place(x, 0) }
                // The gap is added after each cell, so cells sit exactly at their computed widths
                // apart.
                x += widths[i] + gapPx
            }
        }
    }
}

@Composable
fun CardMenuButton(description: String, active: Boolean = false, onClick: () -> Unit) {
    // A faint hint-colored fill marks the active state; otherwise the button has no background.
    val bg = if (active) DesktopTheme.hintColor.copy(alpha = 0.18f) else Color.Transparent
    // The click label and content description both come from description, because the glyph alone
    // carries no text for accessibility.
    Box(
        modifier = Modifier
            .size(26.dp)
            .background(bg, RoundedCornerShape(6.dp))
            .clickable(onClickLabel = description, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "\u22ef",
            color = if (active) DesktopTheme.hintColor else DesktopTheme.disabledColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun CardTag(text: String, color: Color = DesktopTheme.disabledColor, onClick: (() -> Unit)? = null) {
    val modifier = Modifier
        .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(5.dp))
        .then(
            if (onClick != null) {
                // The tag is clickable only when a handler is given; the padding applied later
                // sits inside both the border and the click area.
                Modifier.clickable(role = Role.Button, onClick = onClick)
            } else Modifier
        )
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        fontSize = 11.sp,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Bold matches the weight that FitValue renders with, so the fit check measures the same glyphs
 * that are drawn.
 */
private fun measureTextWidth(measurer: TextMeasurer, text: String, fontSize: Int): Int {
    return measurer.measure(
        text,
        TabularNumStyle.copy(fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
    ).size.width
}
