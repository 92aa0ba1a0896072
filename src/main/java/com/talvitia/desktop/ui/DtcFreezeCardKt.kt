/*
 * Renders a card for one trouble code showing the code, its catalog description and, when
 * freeze-frame data exists for the item's ECU and code, a clickable header that expands to list
 * each frame's parameters. One saveable MutableState<Boolean> holds the expansion, and it is read
 * and written only through the private helpers below. The click label, the semantics description,
 * the chevron rotation and the frame list all read that same state, so one toggle updates all of
 * them on the next recomposition. With no frames the header is not clickable and an optional
 * status line appears instead.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.diagnostics.DtcCatalog
import com.talvitia.desktop.diagnostics.DtcFreezeData
import com.talvitia.desktop.dtc2.formatTimestamp
import com.talvitia.desktop.dtc2.formatValue
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.DtcItem
import com.talvitia.desktop.theme.DesktopTheme

@Composable
fun DtcFreezeCard(item: DtcItem, freezeData: DtcFreezeData) {
    val frames = freezeData.framesFor(item.ecuId, item.code)
    val hasFrames = frames.isNotEmpty()
    // Null when there are no frames or the first frame has no read time; it is stringified so it
    // can act as a key for rememberSaveable.
    val firstReadAt = frames.firstOrNull()?.readAt?.toString()
    // Expansion state is reset whenever the item or its first frame changes
    val expanded = rememberSaveable(item.ecuId, item.code, item.severity, firstReadAt) { rememberExpanded() }
    // Counts only values with hasUsableValue across all frames, so two frames with 3 and 4 usable
    // values show "7 parameters", while the expanded rows below list every value, usable or not.
    val usableCount = frames.sumOf { frame -> frame.ecu.values.count { it.hasUsableValue } }

    Column(
        modifier =
            Modifier.fillMaxWidth()
                .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(12.dp))
                .border(
                    1.dp,
                    DesktopTheme.secondaryVariantColor.copy(alpha = 0.45f),
                    RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The 48dp minimum height keeps the whole header a comfortably sized tap target when it is
        // clickable.
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .then(
                        if (hasFrames) {
                            // onClickLabel is chosen from the current state, so it names the
                            // action the next click will perform: "Collapse" while expanded and
                            // "Expand" while collapsed.
                            Modifier.clickable(
                                onClickLabel = if (isExpanded(expanded)) {
                                    localize("Свернуть стоп-кадр", "Collapse freeze frame")
                                } else {
                                    localize("Раскрыть стоп-кадр", "Expand freeze frame")
                                },
                                role = Role.Button,
                                onClick = { toggleExpanded(expanded) },
                            )
                                .semantics {
                                    // The description is rebuilt on each recomposition, so after a
                                    // toggle it reports the new expanded or collapsed state.
                                    freezeFrameSemantics(expanded, this)
                                }
                        } else {
                            // Without frames there is nothing to expand, so the row gets no click
                            // handler and no extra semantics.
                            Modifier
                        },
                    ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all the width not used by the chevron box, which
            // pushes the box to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = item.code,
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = DesktopTheme.baseFontFamily,
                )
                // The green freeze-frame subtitle appears only when frames exist; otherwise the
                // header shows just the code.
                if (hasFrames) {
                    Text(
                        text =
                            localize(
                                "Стоп-кадр · $usableCount параметров",
                                "Freeze frame · $usableCount parameters",
                            ),
                        color = DesktopTheme.successColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            if (hasFrames) {
                Box(
                    modifier =
                        Modifier.size(44.dp)
                            .background(DesktopTheme.successColor.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The color is read in composable scope and captured as a plain value for the
                    // draw lambda.
                    val chevronColor = DesktopTheme.successColor
                    // drawChevron draws a ">" pointing right; rotating the canvas 90 degrees makes
                    // it point down while the card is expanded.
                    Canvas(
                        modifier = Modifier.size(24.dp).rotate(if (isExpanded(expanded)) 90f else 0f),
                    ) {
                        drawChevron(chevronColor)
                    }
                }
            }
        }

        Text(
            text = DtcCatalog.describe(item.code),
            color = DesktopTheme.onSurfaceColor.copy(alpha = 0.82f),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )

        if (!hasFrames) {
            // statusText may return null, in which case the card shows only the code and
            // description.
            freezeData.statusText(item.ecuId, item.code)?.let { status ->
                Text(
                    text = status,
                    color = DesktopTheme.onErrorColor,
                    fontSize = 12.sp,
                )
            }
        }

        // Frames are composed only while expanded, so a collapsed card does not build any
        // per-frame rows.
        if (hasFrames && isExpanded(expanded)) {
            frames.forEach { frame ->
                Column(
                    modifier =
                        Modifier.fillMaxWidth()
                            .background(
                                DesktopTheme.successColor.copy(alpha = 0.05f),
                                RoundedCornerShape(10.dp),
                            )
                            .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Frame number is interpolated first, then format fills %X with frame.ecu.ecu
                    // as uppercase hexadecimal, so an ECU of 2024 renders as "7E8".
                    Text(
                        text =
                            localize(
                                "Стоп-кадр ${frame.frame} · ЭБУ %X",
                                "Freeze frame ${frame.frame} · ECU %X",
                            ).format(frame.ecu.ecu),
                        color = DesktopTheme.successColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // The read-time line is omitted for frames with no readAt.
                    frame.readAt?.let { readAt ->
                        Text(
                            text =
                                localize(
                                    "Считан: ${formatTimestamp(readAt)}",
                                    "Read: ${formatTimestamp(readAt)}",
                                ),
                            color = DesktopTheme.onErrorColor,
                            fontSize = 11.sp,
                        )
                    }
                    // Name and value share the row width in a 1 : 0.6 ratio, so after the 16dp gap
                    // the name gets about 62% of it and the value is right-aligned in the rest.
                    frame.ecu.values.forEach { value ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text(
                                text = value.name,
                                modifier = Modifier.weight(1f),
                                color = DesktopTheme.onErrorColor,
                                fontSize = 13.sp,
                            )
                            Text(
                                text = formatValue(value),
                                modifier = Modifier.weight(0.6f),
                                color = DesktopTheme.onSurfaceColor,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                    // An incomplete frame gets a trailing note, so partial values are not mistaken
                    // for a full snapshot.
                    if (!frame.ecu.complete) {
                        Text(
                            text =
                                if (freezeData.reading) {
                                    // While freezeData is still reading, the note says reading
                                    // continues instead of calling the data partial.
                                    localize("Чтение продолжается…", "Reading continues…")
                                } else {
                                    // Reason falls back from the frame's own notice to the overall
                                    // freezeData notice to a fixed text; only the fixed text
                                    // follows the chosen language, because notices are shown
                                    // exactly as supplied.
                                    localize(
                                        "Частичные данные: " +
                                            (frame.ecu.notice
                                                ?: freezeData.notice
                                                ?: "чтение не завершено"),
                                        "Partial data: " +
                                            (frame.ecu.notice
                                                ?: freezeData.notice
                                                ?: "reading not finished"),
                                    )
                                },
                            color = DesktopTheme.borderColor,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Used as the initializer for rememberSaveable, so every new key set starts collapsed.
 */
private fun rememberExpanded(): MutableState<Boolean> = mutableStateOf(false)

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleExpanded(state: MutableState<Boolean>) {
    // Flipping through setExpanded writes the MutableState, which triggers recomposition of every
    // reader of the expansion state.
    setExpanded(state, !isExpanded(state))
}

/**
 * Writes contentDescription on the receiver passed in from the semantics block, so screen readers
 * announce the current expanded or collapsed state.
 */
private fun freezeFrameSemantics(expanded: MutableState<Boolean>, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription =
        if (isExpanded(expanded)) {
            localize("Стоп-кадр раскрыт", "Freeze frame expanded")
        } else {
            localize("Стоп-кадр свёрнут", "Freeze frame collapsed")
        }
}

// Draws a ">" chevron; the canvas is rotated when the card is expanded
private fun DrawScope.drawChevron(color: Color) {
    // Points are fractions of the canvas size, so the chevron scales with it; on a 24×24 px canvas
    // the tip sits at (16.08, 12), on the vertical center.
    val w = size.width
    val h = size.height
    // Upper stroke runs from the top-left area down to the tip.
    drawLine(
        color = color,
        start = Offset(w * 0.35f, h * 0.2f),
        end = Offset(w * 0.67f, h * 0.5f),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round,
    )
    // Lower stroke starts at the same tip so the two round caps meet without a gap, then runs down
    // to the bottom-left area, mirroring the first stroke.
    drawLine(
        color = color,
        start = Offset(w * 0.67f, h * 0.5f),
        end = Offset(w * 0.35f, h * 0.8f),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round,
    )
}
