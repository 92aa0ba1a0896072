/*
 * Draws a floating simulation panel that the user can drag and collapse over a full-size
 * container. It reads simulator state from the session's flows and sends every change back through
 * session.updateSession. Three flows are collected as state: the snapshot feeds the live readout,
 * the change signal decides when simContext is read again, and the running flag turns the scenario
 * controls on or off. The panel's pixel position lives in offset and is always limited by
 * clampOffset, using the container size minus the panel's measured size.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.bridge.DrivePhase
import com.talvitia.desktop.locale.localize as localized
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.theme.DesktopTheme
import kotlin.math.roundToInt

@Composable
fun SimulationPanel(session: DiagnosticController) {
    // model is used only for the speed, rpm and gear readout. The controls read the simulator
    // reference taken from simContext instead.
    val model by session.simulatorSnapshot.collectAsState()
    // Only the remember key below reads this value, so a new emission makes the panel take a fresh
    // simContext reference.
    val simulationChanges by session.simulationChanges.collectAsState()
    // While this is true, the phase menu items and the protocol choice are disabled and the CSV
    // warning line is shown.
    val isRunning by session.running.collectAsState()

    var collapsed by remember { mutableStateOf(false) }
    var optionsVisible by remember { mutableStateOf(false) }
    var modeMenuExpanded by remember { mutableStateOf(false) }
    // These are plain pixels, passed straight to IntOffset later, so the start position does not
    // scale with screen density.
    var offset by remember { mutableStateOf(Offset(280f, 150f)) }
    // This stays Zero until the first onSizeChanged, so on the first frame the limits are the full
    // container size.
    var panelSize by remember { mutableStateOf(IntSize.Zero) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Density turns the dp constraints into pixels so they can be compared with offset and
        // panelSize.
        val density = LocalDensity.current
        // Largest offset that still keeps the panel inside the container
        val maxX = with(density) { maxWidth.toPx() } - panelSize.width
        // For example, a 1000 px container with a 300 px panel gives maxX 700. If the panel is
        // wider than the container, maxX goes negative and clampOffset treats it as 0.
        val maxY = with(density) { maxHeight.toPx() } - panelSize.height

        // Pull the panel back into view when the container shrinks
        LaunchedEffect(maxX, maxY) {
            // The clamped value is stored back so the next drag starts from where the panel is
            // shown, not from a stale position off screen.
            offset = clampOffset(maxX, maxY, offset)
        }

        Column(
            modifier = Modifier
                .offset {
                    // Clamping again during placement keeps the panel inside even on a frame
                    // before the effect has run. For example, stored x 900 with maxX 700 places
                    // the panel at 700.
                    val clamped = clampOffset(maxX, maxY, offset)
                    IntOffset(clamped.x.roundToInt(), clamped.y.roundToInt())
                }
                .widthIn(max = maxWidth)
                .width(300.dp)
                .heightIn(max = maxHeight)
                .onSizeChanged { panelSize = it }
                .background(DesktopTheme.surfaceColor, RoundedCornerShape(12.dp))
                .border(1.dp, DesktopTheme.onPrimaryColor, RoundedCornerShape(12.dp))
                .padding(10.dp)
        ) {
            // Header, also the drag handle
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = localized(
                        "\u283f \u0418\u041c\u0418\u0422\u0410\u0426\u0418\u042f",
                        "\u283f SIMULATION"
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .pointerInput(maxX, maxY) {
                            // Keying pointerInput on maxX and maxY restarts the handler when the
                            // limits change, so it never clamps against old values. Each step is
                            // clamped at once, so overshoot past an edge is not kept. With maxX
                            // 700 and x 690, a +50 drag stops at 700 and a −10 drag then gives
                            // 690.
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                offset = clampOffset(maxX, maxY, offset + dragAmount)
                            }
                        }
                        .padding(vertical = 12.dp),
                    color = DesktopTheme.onPrimaryColor,
                    fontSize = 12.sp
                )
                // Collapsing keeps only this header row. The smaller measured size then raises
                // maxX and maxY, which gives the panel more room to move.
                TextButton(onClick = { collapsed = !collapsed }) {
                    Text(text = if (collapsed) "+" else "\u2212")
                }
            }

            if (!collapsed) {
                // The simulator reference below is remembered inside this block, so it is dropped
                // while the panel is collapsed and taken again when it opens.
                SectionColumn {
                    // session.simContext is read again only when simulationChanges changes. Other
                    // recompositions reuse the remembered reference.
                    val simulator = remember(simulationChanges) { session.simContext }

                    // Drive phase selector
                    Box {
                        TextButton(onClick = { modeMenuExpanded = true }) {
                            // The label comes from the remembered simulator, so it follows the
                            // mode only as new references arrive.
                            Text(text = simulator.mode.label + " \u25be")
                        }
                        // The menu lists every DrivePhase entry. Picking one passes that phase to
                        // setMode inside updateSession and closes the menu.
                        DropdownMenu(
                            expanded = modeMenuExpanded,
                            onDismissRequest = { modeMenuExpanded = false }
                        ) {
                            // Phase changes are disabled while a run is in progress. The same
                            // !isRunning gate is passed to SimulatedVagProtocolChoice.
                            DrivePhase.entries.forEach { phase ->
                                DropdownMenuItem(
                                    text = { Text(phase.label) },
                                    onClick = {
                                        session.updateSession { it.setMode(phase) }
                                        modeMenuExpanded = false
                                    },
                                    enabled = !isRunning
                                )
                            }
                        }
                    }

                    // toInt cuts off the fraction instead of rounding, so a speed of 87.9 shows as
                    // 87.
                    Text(
                        text = localized(
                            "${model.speed.toInt()} \u043a\u043c/\u0447 \u00b7 ${model.rpm.toInt()} \u043e\u0431/\u043c\u0438\u043d \u00b7 ${model.gear} \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0430",
                            "${model.speed.toInt()} km/h \u00b7 ${model.rpm.toInt()} rpm \u00b7 gear ${model.gear}"
                        ),
                        color = DesktopTheme.onSurfaceColor,
                        fontSize = 12.sp
                    )

                    Row {
                        // The button sends toggleRunning to the session, and its label is chosen
                        // from simulator.paused.
                        TextButton(onClick = { session.updateSession { it.toggleRunning() } }) {
                            Text(
                                text = if (simulator.paused) {
                                    localized("\u25b6 \u041f\u0443\u0441\u043a", "\u25b6 Play")
                                } else {
                                    localized("\u2161 \u041f\u0430\u0443\u0437\u0430", "\u2161 Pause")
                                }
                            )
                        }
                        // Unlike the phase menu, this calls setMode with no argument.
                        TextButton(onClick = { session.updateSession { it.setMode() } }) {
                            Text(text = "\u21ba")
                        }
                        // This only shows or hides the option checkboxes below; the session is not
                        // touched.
                        TextButton(onClick = { optionsVisible = !optionsVisible }) {
                            Text(text = "\u2699")
                        }
                    }

                    // The warning appears only while isRunning is true, the same flag that
                    // disables the phase items.
                    if (isRunning) {
                        Text(
                            text = localized(
                                "CSV: \u0418\u041c\u0418\u0422\u0410\u0426\u0418\u042f \u00b7 \u0441\u0446\u0435\u043d\u0430\u0440\u0438\u0439 \u0437\u0430\u0444\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d",
                                "CSV: SIMULATION \u00b7 scenario fixed"
                            ),
                            color = DesktopTheme.warningColor,
                            fontSize = 10.sp
                        )
                    }

                    // The second argument is the same !isRunning gate that the phase menu uses.
                    SimulatedVagProtocolChoice(
                        session,
                        !isRunning,
                        Modifier.padding(start = 12.dp, bottom = 4.dp)
                    )

                    // Each toggle reads its checked value from the remembered simulator and writes
                    // through updateSession, never onto that reference directly.
                    if (optionsVisible) {
                        SimulationToggle(
                            label = localized(
                                "\u041f\u043e\u0432\u0442\u043e\u0440 \u0441\u0446\u0435\u043d\u0430\u0440\u0438\u044f",
                                "Repeat scenario"
                            ),
                            checked = simulator.cyclic,
                            onChange = { enabled -> session.updateSession { it.cyclic = enabled } }
                        )
                        SimulationToggle(
                            label = localized(
                                "\u041d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430 ECU",
                                "No ECU response"
                            ),
                            checked = simulator.noEcuResponse,
                            onChange = { enabled -> session.updateSession { it.noEcuResponse = enabled } }
                        )
                        SimulationToggle(
                            label = localized(
                                "\u041d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0442\u0435\u043c\u043f\u0435\u0440\u0430\u0442\u0443\u0440\u0430 \u041e\u0416",
                                "Coolant temperature unavailable"
                            ),
                            checked = simulator.coolantUnavailable,
                            onChange = { enabled -> session.updateSession { it.coolantUnavailable = enabled } }
                        )
                        SimulationToggle(
                            label = localized(
                                "\u041e\u0448\u0438\u0431\u043a\u0438 P0171, P2187",
                                "Faults P0171, P2187"
                            ),
                            checked = simulator.faultsActive,
                            onChange = { enabled -> session.updateSession { it.faultsActive = enabled } }
                        )
                        // This note belongs with the options, so it is shown only while they are
                        // visible.
                        Text(
                            text = localized(
                                "\u041f\u0430\u0443\u0437\u0430 \u0444\u0438\u043a\u0441\u0438\u0440\u0443\u0435\u0442 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435; \u043e\u043f\u0440\u043e\u0441 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f.",
                                "Pause freezes the motion; polling continues."
                            ),
                            color = DesktopTheme.onErrorColor,
                            fontSize = 10.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * The checkbox row holds no state of its own. The caller supplies the checked value and handles
 * every change through onChange.
 */
@Composable
private fun SimulationToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Checkbox(
            checked = checked,
            onCheckedChange = onChange
        )
        // The Row sets no vertical alignment, so this top padding is what lines the label up with
        // the checkbox.
        Text(
            text = label,
            modifier = Modifier.padding(top = 14.dp),
            fontSize = 11.sp
        )
    }
}

// Keeps the offset within [0, max] on both axes; a negative max counts as 0
private fun clampOffset(maxX: Float, maxY: Float, offset: Offset): Offset =
    Offset(
        offset.x.coerceIn(0f, maxX.coerceAtLeast(0f)),
        offset.y.coerceIn(0f, maxY.coerceAtLeast(0f))
    )
