/*
 * Draws a circular dial gauge on a Compose Canvas. The value is clamped to a 0–1 fraction and
 * animated with a spring. That fraction then drives every layer, drawn in paint order: face, track
 * and progress band, hub, red zone, ticks and labels, texts and needle, each later layer over
 * earlier ones. All geometry uses design units of a 340-unit square times px. Every angle comes
 * from one local mapping, so arcs, ticks, labels and the needle stay aligned.
 */
package com.talvitia.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Circular gauge with an animated needle, major and minor ticks, a red zone from [redFrom] up to
 * [max] and a digital readout of [value]. Tick labels are divided by [scale].
 */
@Composable
fun PowerGauge(
    value: Double?,
    max: Double,
    step: Double,
    unit: String,
    caption: String,
    modifier: Modifier = Modifier,
    redFrom: Double = max,
    scale: Double = 1.0,
) {
  // A null value counts as 0. The value is clamped to [0, max] and divided by max, so value 750
  // with max 1000 gives 0.75, and 1200 gives 1.0.
  val progress by animateFloatAsState(
      targetValue = ((value ?: 0.0).coerceIn(0.0, max) / max).toFloat(),
      animationSpec = spring(dampingRatio = 0.85f, stiffness = 400f),
      label = caption,
  )
  val textMeasurer = rememberTextMeasurer()
  // The value is rounded to the nearest integer, or shown as a dash when null. The same text feeds
  // both the readout and the accessibility description.
  val valueText = value?.let { it.roundToInt().toString() } ?: "\u2014"
  // With too many steps on the dial, label only every second one.
  val labelStep = if (max / step > 10.0) step * 2 else step

  Canvas(
      modifier = modifier
          .aspectRatio(1f)
          .semantics { contentDescription = "$caption: $valueText $unit" }
  ) {
    // All geometry is laid out for a 340-unit square and scaled to the canvas.
    val px = size.minDimension / 340f
    // Angles are in degrees, clockwise from the positive x axis, because y grows downward.
    val center = Offset(size.width / 2, size.height / 2)
    val sweep = 250f
    // The dial starts at 145° (lower left) and ends at 395°, which is 35° (lower right). This
    // leaves a 110° gap centred straight down.
    val start = 145f

    // Fraction 0 maps to 145°, 0.5 to 270° (straight up) and 1 to 395°.
    fun angle(fraction: Float): Double = Math.toRadians((start + sweep * fraction).toDouble())

    // This uses the same clockwise convention as drawArc, so points land exactly on the drawn
    // arcs.
    fun point(fraction: Float, radius: Float): Offset = Offset(
        center.x + radius * px * cos(angle(fraction)).toFloat(),
        center.y + radius * px * sin(angle(fraction)).toFloat(),
    )

    // Draws the part of the dial between two fractions; a brush, when given, replaces the color.
    fun arc(
        from: Float,
        to: Float,
        radius: Float,
        color: Color,
        width: Float,
        cap: StrokeCap = StrokeCap.Butt,
        brush: Brush? = null,
    ) {
      // Spans that are tiny or negative draw nothing. That happens, for example, when the red zone
      // starts past the dial's end.
      if (to - from <= 0.0005f) return
      val r = radius * px
      val topLeft = Offset(center.x - r, center.y - r)
      val stroke = Stroke(width = width * px, cap = cap)
      // drawArc takes either a Brush or a Color, so the brush variant ignores the color argument.
      if (brush != null) {
        drawArc(brush, start + sweep * from, sweep * (to - from), false, topLeft, Size(r * 2, r * 2), style = stroke)
      } else {
        drawArc(color, start + sweep * from, sweep * (to - from), false, topLeft, Size(r * 2, r * 2), style = stroke)
      }
    }

    fun tick(fraction: Float, length: Float, color: Color, width: Float) {
      // Ticks run inward from radius 152 by the given length.
      drawLine(color, point(fraction, 152f), point(fraction, 152f - length), width * px, StrokeCap.Round)
    }

    // ── Dial face
    val glowBrush = Brush.radialGradient(
        0.0f to ThemeColors.inner,
        0.8f to ThemeColors.blueGlow,
        1.0f to ThemeColors.bgLeft,
        center = center,
        radius = 168 * px,
    )
    drawCircle(glowBrush, 168 * px, center)
    drawCircle(ThemeColors.panelBorder, 167 * px, center, style = Stroke(1.5f * px))

    // ── Track and progress band
    arc(0f, 1f, 162f, ThemeColors.wedgeGhost, 5f, StrokeCap.Round)
    // The gradient spans the canvas from bottom-left to top-right. The band's colour therefore
    // depends on position, not on progress.
    val fillBrush = Brush.linearGradient(
        listOf(ThemeColors.blueLeft, ThemeColors.blueLight),
        start = Offset(0f, size.height),
        end = Offset(size.width, 0f),
    )
    // A wide translucent halo is drawn under the 5-unit band. The 0.003 floor stays above the
    // 0.0005 skip threshold, so a dot still shows at zero.
    arc(0f, progress.coerceAtLeast(0.003f), 162f, ThemeColors.blueLight.copy(alpha = 0.18f), 12f, StrokeCap.Round)
    arc(0f, progress.coerceAtLeast(0.003f), 162f, Color.Red, 5f, StrokeCap.Round, fillBrush)

    // ── Hub
    drawCircle(ThemeColors.hubFrom, 96 * px, center)
    // The hub sits at radius 96. That is inside the labels at 114 and the red zone at 149, so it
    // hides neither.
    drawCircle(ThemeColors.hubStroke, 96 * px, center, style = Stroke(1.5f * px))

    // ── Red zone: the part beyond the needle, and the part the needle has already passed
    val redFraction = (redFrom / max).toFloat()
    if (redFrom < max) {
      // With redFrom 800 and max 1000, redFraction is 0.8. At progress 0.9, the danger arc spans
      // 0.9–1 and the filled arc spans 0.8–0.9. At progress 0.5, only 0.8–1 is drawn. The default
      // redFrom equal to max draws no zone.
      arc(maxOf(redFraction, progress), 1f, 149f, ThemeColors.redDanger, 8f)
      if (progress > redFraction) {
        arc(redFraction, progress, 149f, ThemeColors.redFilled, 8f)
      }
    }

    // ── Ticks and labels
    val labelStyle = TextStyle(
        fontSize = (21 * px / density).sp,
        fontWeight = FontWeight.W600,
        fontStyle = FontStyle.Italic,
    )
    var tickValue = 0.0
    // The 0.001 tolerance absorbs rounding from repeated addition, so a tick at max itself is
    // still drawn. With max 1000 and step 50, the ratio 20 exceeds 10, so majors fall every 100
    // (11 of them).
    while (tickValue <= max + 0.001) {
      val fraction = (tickValue / max).toFloat()
      // The small tolerance lights a tick that the needle sits exactly on.
      val reached = fraction <= progress + 0.0001f
      tick(fraction, 15f, if (reached) ThemeColors.paleBlue else ThemeColors.deepBlue, 3f)
      for (i in 1 until 5) {
        // Four minors split each major interval into fifths. With labelStep 100 they fall at +20,
        // +40, +60 and +80, and any at or beyond max are skipped.
        val minorValue = tickValue + labelStep * i / 5
        if (minorValue >= max) continue
        val minorFraction = (minorValue / max).toFloat()
        tick(minorFraction, 7f, if (minorFraction <= progress) ThemeColors.midBlue else ThemeColors.fadedBlue, 1.5f)
      }
      // A label counts as red only when a red zone exists and the tick lies at or past redFrom.
      val inRedZone = tickValue >= redFrom && redFrom < max
      val labelColor = if (inRedZone) {
        if (reached) ThemeColors.needle else ThemeColors.hoverRedLabel
      } else {
        if (reached) ThemeColors.paleBlue else ThemeColors.cream70
      }
      // Labels are divided by scale and rounded, so tick 2000 with scale 1000 reads "2". They are
      // placed at radius 114, inside the ticks.
      drawCenteredText(
          textMeasurer,
          (tickValue / scale).roundToInt().toString(),
          point(fraction, 114f),
          labelStyle.copy(color = labelColor),
      )
      tickValue += labelStep
    }

    // ── Unit (with the label divisor), digital readout and unit below it
    val unitText = if (scale > 1.0) "\u00d7" + scale.roundToInt() + " " + unit else unit
    // These y positions are measured from the top of the square. They match the dial only because
    // aspectRatio(1f) keeps center.y at 170 units.
    drawCenteredText(
        textMeasurer,
        unitText,
        Offset(center.x, 120 * px),
        TextStyle(
            color = ThemeColors.midBlue,
            fontSize = (13 * px / density).sp,
            fontStyle = FontStyle.Italic,
        ),
    )
    drawCenteredText(
        textMeasurer,
        valueText,
        Offset(center.x, 224 * px),
        TextStyle(
            color = ThemeColors.paleBlue,
            fontSize = (56 * px / density).sp,
            fontWeight = FontWeight.W700,
            fontStyle = FontStyle.Italic,
            letterSpacing = (-1 * px / density).sp,
        ),
    )
    drawCenteredText(
        textMeasurer,
        unit,
        Offset(center.x, 262 * px),
        TextStyle(
            color = ThemeColors.midBlue,
            fontSize = (14 * px / density).sp,
            fontStyle = FontStyle.Italic,
        ),
    )

    // ── Needle
    drawNeedle(center, px, angle(progress))
  }
}

/**
 * Draws the needle as a kite. The tip is 148 units out along the angle, the widest point is ±4
 * units at the centre, and the tail is ±2 units at 18 units behind the centre.
 */
private fun DrawScope.drawNeedle(center: Offset, px: Float, angle: Double) {
  val tip = Offset(
      center.x + 148 * px * cos(angle).toFloat(),
      center.y + 148 * px * sin(angle).toFloat(),
  )
  val tail = Offset(
      center.x - 18 * px * cos(angle).toFloat(),
      center.y - 18 * px * sin(angle).toFloat(),
  )
  // Unit normal to the needle direction, used for its width.
  val normalX = -sin(angle).toFloat()
  // This is the direction vector rotated by 90°, so offsets along it widen the needle sideways.
  val normalY = cos(angle).toFloat()
  val path = Path().apply {
    moveTo(tip.x, tip.y)
    lineTo(center.x + normalX * 4 * px, center.y + normalY * 4 * px)
    lineTo(tail.x + normalX * 2 * px, tail.y + normalY * 2 * px)
    lineTo(tail.x - normalX * 2 * px, tail.y - normalY * 2 * px)
    lineTo(center.x - normalX * 4 * px, center.y - normalY * 4 * px)
    close()
  }
  // A translucent wider stroke goes down first as a glow, then the solid fill covers its inner
  // part.
  drawPath(path, ThemeColors.needle.copy(alpha = 0.25f), style = Stroke(width = 5 * px))
  drawPath(path, ThemeColors.needle)
  // The cap circles are drawn last so they hide where the needle's edges meet at the centre.
  drawCircle(ThemeColors.inner, 12 * px, center)
  drawCircle(ThemeColors.needleCapStroke, 12 * px, center, style = Stroke(width = 2 * px))
}

private fun DrawScope.drawCenteredText(measurer: TextMeasurer, text: String, at: Offset, style: TextStyle) {
  // The text is measured first so its half width and half height can be subtracted, centring the
  // layout on the given point.
  val layout = measurer.measure(text, style)
  drawText(
      layout,
      topLeft = Offset(at.x - layout.size.width / 2f, at.y - layout.size.height / 2f),
  )
}
