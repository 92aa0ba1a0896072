/*
 * Builds the Compose pieces of a power-run screen: a canvas sketch of two curves, the sketch's
 * legend, cards, numbered steps, check lines, status chips, buttons, rows, warning notes and a
 * pair of gauges. The sketch uses two pure functions on a fixed 0..1 scale. The sketch draws them
 * only up to its progress value, and rpmFraction turns an rpm pair into a 0..1 value of that kind.
 * All colours come from DesktopTheme, and user-facing text goes through localize with a Russian
 * and an English string. The formatting helpers at the end read LanguageManager.locale at each
 * call, so output follows the current language.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.locale.pluralize
import com.talvitia.desktop.power.CheckLevel
import com.talvitia.desktop.power.PowerCheck
import com.talvitia.desktop.theme.DesktopTheme
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/** Shared power widgets and formatting helpers. */
/* ── Curve sketch ──────────────────────────── */

// Torque-like curve shape on a fixed 0..1 scale: rises to a peak, holds a
// plateau, then fades out.
private fun powerShape(x: Double): Double = when {
    // Rising quarter-sine from 0.45 at x = 0 to exactly 1.0 at x = 0.3, so it meets the plateau
    // without a jump.
    x < 0.3 -> 0.45 + 0.55 * sin((x / 0.3) * PI / 2)
    // Flat at 1.0 from 0.3 to 0.6, then falls by a 1.4 power to 1 − 0.27 = 0.73 at x = 1.
    x < 0.6 -> 1.0
    else -> 1.0 - 0.27 * ((x - 0.6) / 0.4).pow(1.4)
}

/**
 * Multiplies the shape by a ramp from 0.2 to 1.0, so values grow with x: x = 0 gives 0.45 × 0.2 =
 * 0.09, x = 0.6 gives 0.68, and x = 1 gives 0.73. The maximum lies in the falling part, roughly
 * 0.76 near x = 0.85.
 */
private fun powerCurve(x: Double): Double = powerShape(x) * (0.2 + 0.8 * x)

/**
 * Samples powerCurve at 101 points (0.00, 0.01 … 1.00) once, when the file's top-level values are
 * initialised. torqueY divides by it so that the highest sampled point sits at 95% of the plot
 * height.
 */
private val PEAK_POWER = (0..100).maxOf { powerCurve(it / 100.0) }

/**
 * Where [topRpm] lies between [rpm] and max(6500, rpm + 1500), as a 0..1
 * fraction for the sketch; 0 when either value is unknown.
 */
fun rpmFraction(rpm: Double?, topRpm: Double?): Float = if (rpm == null || topRpm == null) 0f
else ((topRpm - rpm) / (max(6500.0, rpm + 1500) - rpm)).coerceIn(0.0, 1.0).toFloat()

/**
 * Power/torque sketch. [progress] runs 0..1. [heads] shows point
 * markers; [grid] the number of horizontal rules.
 */
@Composable
fun PowerSketch(progress: Float, modifier: Modifier = Modifier, heads: Boolean = true, grid: Int = 4) {
    // The content description is set on the canvas itself, because the drawn curves have no text
    // of their own.
    Canvas(modifier.semantics { contentDescription = localize("Набросок кривых мощности и момента", "Sketch of the power and torque curves") }) {
        val w = size.width; val h = size.height
        // 8dp insets left and right, 10dp margins top and bottom.
        val x0 = 8.dp.toPx(); val x1 = w - 8.dp.toPx(); val y0 = 10.dp.toPx(); val y1 = h - 10.dp.toPx()
        // Draws rules at i / grid of the plot height from the top, so grid = 4 puts them at 0%,
        // 25%, 50% and 75%. The bottom edge is drawn separately as the baseline below. A grid of
        // zero or less draws no rules.
        for (i in 0 until grid) {
            val y = y0 + (y1 - y0) * i / grid
            drawLine(DesktopTheme.borderColor, Offset(x0, y), Offset(x1, y), strokeWidth = 1f)
        }
        drawLine(DesktopTheme.secondaryVariantColor, Offset(x0, y1), Offset(x1, y1), strokeWidth = 1.5f)

        // The path named torque uses powerCurve, scaled by PEAK_POWER: at x = 0 it stands about
        // 0.09 / 0.76 × 0.95 ≈ 11% of the plot height above the baseline.
        fun torqueY(x: Double) = (y1 - powerCurve(x) / PEAK_POWER * 0.95 * (y1 - y0)).toFloat()
        // The path named pwr uses powerShape without normalising, so its plateau sits at 78% of
        // the height and its start at 0.45 × 0.78 ≈ 35%.
        fun powerY(x: Double) = (y1 - powerShape(x) * 0.78 * (y1 - y0)).toFloat()
        // Maps a 0..1 position onto the horizontal span between the insets.
        fun at(x: Double) = (x0 + (x1 - x0) * x).toFloat()

        // Progress is clamped, so values outside 0..1 draw as 0 or 1. At 0 only the rules and
        // baseline are drawn, and the function returns before any path or marker.
        val p = progress.coerceIn(0f, 1f).toDouble()
        if (p <= 0.0) return@Canvas
        // Segment count grows with progress, with at least 2. For example, p = 1 gives 90
        // segments, p = 0.5 gives 45, and p = 0.01 gives 2.
        val steps = max(2, (p * 90).toInt())
        val torque = Path(); val pwr = Path()
        for (i in 0..steps) {
            // Samples run from 0 to p rather than 0 to 1, so each path ends exactly at the
            // progress point where the markers are placed.
            val x = (i.toDouble() / steps) * p
            // Each path needs a moveTo at its first point before lineTo calls can extend it.
            if (i == 0) { torque.moveTo(at(x), torqueY(x)); pwr.moveTo(at(x), powerY(x)) }
            else { torque.lineTo(at(x), torqueY(x)); pwr.lineTo(at(x), powerY(x)) }
        }
        // Round caps and joins keep the line ends and the many short segments smooth at 3dp width.
        val stroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        drawPath(torque, DesktopTheme.primaryColor, style = stroke)
        drawPath(pwr, DesktopTheme.secondaryColor, style = stroke)
        if (heads) {
            val r = 5.dp.toPx()
            // Markers use the same at/torqueY/powerY functions with x = p, so they land on the
            // last path point.
            drawCircle(DesktopTheme.primaryColor, r, Offset(at(p), torqueY(p)))
            drawCircle(DesktopTheme.secondaryColor, r, Offset(at(p), powerY(p)))
        }
    }
}

@Composable
fun SketchLegend(note: String? = null) {
    // Pairs primaryColor with the "Power" label and secondaryColor with the "Torque" label. The
    // optional note follows in a smaller, muted style.
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        LegendItem(DesktopTheme.primaryColor, localize("Мощность", "Power"))
        LegendItem(DesktopTheme.secondaryColor, localize("Крутящий момент", "Torque"))
        if (note != null) Text(note, fontSize = 11.sp, color = DesktopTheme.disabledColor)
    }
}

@Composable
private fun LegendItem(color: Color, title: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 14×3dp rounded bar serves as the line swatch.
        Box(Modifier.size(14.dp, 3.dp).background(color, RoundedCornerShape(2.dp)))
        Text(title, fontSize = 12.sp, color = DesktopTheme.onPrimaryColor)
    }
}

/* ── Cards / typography / controls ─────────── */

/** A rounded card laying its content out in a column. */
@Composable
fun PowerCard(modifier: Modifier = Modifier, padding: Dp = 18.dp, content: @Composable ColumnScope.() -> Unit) {
    // Background is applied before padding, so the padding lies inside the coloured rounded area.
    // With the order swapped, the padding would sit outside the card colour.
    Column(modifier.background(DesktopTheme.primaryVariantColor, RoundedCornerShape(16.dp)).padding(padding), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

@Composable
fun PowerHeading(text: String) {
    Text(text, fontSize = 15.sp, fontFamily = DesktopTheme.fontFamily, fontWeight = FontWeight.Bold, color = DesktopTheme.onSurfaceColor)
}

/* ── Numbered steps ────────────────────────── */

@Composable
fun PowerSteps(steps: List<PowerStep>, compact: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) 9.dp else 13.dp)) {
        // Step numbers are 1-based from the list position. compact only shrinks sizes and spacing.
        steps.forEachIndexed { i, s ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.size(if (compact) 24.dp else 28.dp).background(DesktopTheme.successColor.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
                    Text("${i + 1}", fontSize = if (compact) 12.sp else 13.sp, fontWeight = FontWeight.Bold, color = DesktopTheme.primaryColor)
                }
                // weight(1f) gives the text column the width left after the badge, so long text
                // wraps instead of pushing the row wider.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(s.title, fontSize = if (compact) 13.sp else 15.sp, fontWeight = FontWeight.SemiBold, color = DesktopTheme.onSurfaceColor)
                    Text(s.text, fontSize = if (compact) 12.sp else 13.sp, color = DesktopTheme.onPrimaryColor, lineHeight = if (compact) 17.sp else 19.sp)
                }
            }
        }
    }
}

/* ── Checkpoint line ───────────────────────── */

@Composable
fun CheckLine(check: PowerCheck, hint: String? = null) {
    val (mark, color) = when (check.level) {
        CheckLevel.OK -> "✓" to DesktopTheme.successColor
        CheckLevel.WARN -> "!" to DesktopTheme.warningColor
        CheckLevel.NOTE -> "!" to DesktopTheme.warningColor
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Moves the badge 1dp down within the top-aligned row.
        Box(Modifier.padding(top = 1.dp).size(20.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
            Text(mark, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = DesktopTheme.hintColor)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // OK text is drawn at full strength. Any other level is drawn at 86% alpha, and its
            // hint is shown in the warning colour.
            Text(check.text, fontSize = 13.sp, color = if (check.level == CheckLevel.OK) DesktopTheme.onSurfaceColor else DesktopTheme.onSurfaceColor.copy(alpha = 0.86f))
            if (hint != null) Text(hint, fontSize = 12.sp, color = if (check.level == CheckLevel.OK) DesktopTheme.onPrimaryColor else DesktopTheme.warningColor)
        }
    }
}

/* ── Status chip ───────────────────────────── */

@Composable
fun StatusChip(text: String, tone: ItemStatus) {
    // SENT and DONE share the success colour. The chip background is the same tint at 14% alpha.
    val tint = when (tone) {
        ItemStatus.DRAFT -> DesktopTheme.warningColor
        ItemStatus.SENT -> DesktopTheme.successColor
        ItemStatus.DONE -> DesktopTheme.successColor
        ItemStatus.WAIT -> DesktopTheme.primaryColor
        ItemStatus.MUTED -> DesktopTheme.onPrimaryColor
    }
    val bg = tint.copy(alpha = 0.14f)
    // Background before padding makes the rounded tint cover the padding. maxLines = 1 keeps the
    // chip a single line.
    Text(text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = tint, maxLines = 1,
        modifier = Modifier.background(bg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp))
}

/* ── Buttons / links ───────────────────────── */

@Composable
fun PowerButton(title: String, modifier: Modifier = Modifier, enabled: Boolean = true, primary: Boolean = false, height: Dp = 42.dp, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // When enabled is false, the disabled colours apply whether or not primary is set.
    Button(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) DesktopTheme.successColor else DesktopTheme.borderColor,
            contentColor = DesktopTheme.onSurfaceColor,
            disabledContainerColor = DesktopTheme.borderColor.copy(alpha = 0.6f),
            disabledContentColor = DesktopTheme.disabledColor,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        // Titles are kept to one line and ellipsised to fit the fixed height.
        Text(title, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun PowerLink(title: String, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, clickable ignores taps while keeping the button role, and the colour switches
    // to disabledColor.
    Text(title, fontSize = 12.sp, color = if (enabled) DesktopTheme.successColor else DesktopTheme.disabledColor,
        modifier = Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick))
}

/* ── Rows ──────────────────────────────────── */

@Composable
fun KeyValue(label: String, value: String, modifier: Modifier = Modifier) {
    // SpaceBetween pushes the value to the right edge. The Spacer keeps at least 8dp between label
    // and value when both are long.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = DesktopTheme.onPrimaryColor)
        Spacer(Modifier.width(8.dp))
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = DesktopTheme.onSurfaceColor)
    }
}

@Composable
fun WarningNote(text: String, modifier: Modifier = Modifier) {
    // Background and border use the same 12dp shape. The padding comes after them, so the text
    // sits inside the outlined box.
    Row(
        modifier.fillMaxWidth()
            .background(DesktopTheme.warningColor.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
            .border(1.dp, DesktopTheme.warningColor.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(20.dp).background(DesktopTheme.warningColor, CircleShape), contentAlignment = Alignment.Center) {
            Text("!", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = DesktopTheme.hintColor)
        }
        Text(text, fontSize = 13.sp, color = DesktopTheme.onSurfaceColor, lineHeight = 19.sp, modifier = Modifier.weight(1f))
    }
}

/* ── Formatting ────────────────────────────── */

/** Seconds with one decimal and a space-separated unit ("1.6 s"). */
fun formatSeconds(value: Double): String = String.format(LanguageManager.locale, "%.1f", value) + localize(" с", " s")

/** Whole number with locale grouping, narrow no-break spaces turned into no-break spaces; "—" when unknown. */
fun formatThousands(value: Double?): String {
    // A null value shows as an em dash.
    if (value == null) return "—"
    // toLong truncates toward zero, so 1234.9 prints as 1234 with locale grouping; a NaN value
    // becomes 0. Any U+202F grouping separator that the locale produces is replaced by U+00A0.
    return "%,d".format(LanguageManager.locale, value.toLong()).replace('\u202F', '\u00A0')
}

/**
 * The Russian forms are the ones used after 1, after 2–4 and after 5 or more. English gets a
 * singular and a plural.
 */
fun rowsLabel(n: Int) = pluralize(n, "строка", "строки", "строк", "row", "rows")
fun tokensLabel(n: Long) = pluralize(n, "токен", "токена", "токенов", "token", "tokens")

@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // A full-width 1dp rule in secondaryVariantColor.
    Box(modifier.fillMaxWidth().height(1.dp).background(DesktopTheme.secondaryVariantColor))
}

/* ── Gauges and run steps ──────────────────── */

/** The engine-speed and road-speed gauges side by side; a null reading rests its needle at 0. */
@Composable
fun gaugePair(rpm: Double?, speed: Double?, gaugeSize: Dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        PowerGauge(rpm, max = 8000.0, step = 1000.0, unit = localize("об/мин", "rpm"),
            caption = localize("Обороты", "Engine speed"), modifier = Modifier.size(gaugeSize),
            redFrom = 6500.0, scale = 1000.0)
        // The engine gauge runs 0–8000 in steps of 1000 with redFrom at 6500, the same value
        // rpmFraction uses as its lowest upper bound. The speed gauge runs 0–260 in steps of 20
        // and passes no red zone or scale.
        PowerGauge(speed, max = 260.0, step = 20.0, unit = localize("км/ч", "km/h"),
            caption = localize("Скорость", "Speed"), modifier = Modifier.size(gaugeSize))
    }
}

/** How to make a run, in the order the checks expect it (start 1000–2000 rpm from 35 km/h). */
fun quickRunSteps(): List<PowerStep> = listOf(
    PowerStep(localize("Подключитесь", "Connect"),
        localize("Подключите адаптер или запустите имитацию; прогрейте двигатель.",
            "Connect the adapter or start the simulation; warm the engine up.")),
    PowerStep(localize("Приготовьтесь", "Get ready"),
        localize("4-я или 5-я передача, 1000–2000 об/мин, от 35 км/ч, ровная дорога.",
            "4th or 5th gear, 1000–2000 rpm, from 35 km/h, a flat road.")),
    PowerStep(localize("Начните замер", "Start the run"),
        localize("Нажмите «Начать замер» и разгоняйтесь в пол до отсечки.",
            "Press Start run and floor the pedal up to the limiter.")),
    PowerStep(localize("Остановите", "Stop"),
        localize("Отпустите газ и нажмите «Остановить»: проверки покажут, годится ли замер.",
            "Release the pedal and press Stop: the checks show whether the run is good.")),
)
