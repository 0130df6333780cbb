/*
 * Draws compass and heading readouts in Jetpack Compose. The heading is a nullable angle in
 * degrees, and null means the sensor has not reported yet. CompassDial turns the card so the
 * current heading sits under a fixed mark at the top, and draws a needle when a heading exists.
 * NorthGauge prints the rounded heading and a confidence level that HeadingConfidence takes from
 * variance and the enabled flag. SigmaIndicator maps a sigma value and the calibration state to
 * colored accuracy text. Panel and MetricTile give these readouts a rounded, bordered frame.
 */
package com.daldevel.outdoortools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

private val backdropGlow = Color(0xFF341D0F)
/**
 * Colors are ARGB, so the leading 0x33 makes this fill about 20% opaque (51/255) over whatever
 * lies behind it.
 */
private val glassFill = Color(0x331C1207)
private val highlight = Color(0x1AFFF6E0)
private val specular = Color(0x2BFFFFFF)
private val success = Color(0xFF75CE86)
private val rim = Color(0xFF524639)
private val softFill = Color(0xFF272016)
private val steelNeedle = Color(0xFFD6E0E8)

private const val degreeSymbol = "°"

/**
 * The minimum height is the larger of 38% of the available height and 260dp. For example,
 * maxHeight 800dp gives 304dp, while 600dp gives 228dp and is raised to 260dp.
 */
private val BoxWithConstraintsScope.fillHeight
    get() = Modifier.heightIn(min = (maxHeight * 0.38f).coerceAtLeast(260.dp))

/**
 * Converts degrees to radians in Float precision, so 180f becomes about 3.1416f.
 */
private fun Float.toRadians() = this * PI.toFloat() / 180f

@Composable
private fun MetricTile(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier,
    color: Color = ink
) {
    // The shape is clipped before the background so the translucent fill follows the 18dp corners.
    // The border uses the same shape so it lines up with the fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0x10FFF6E0))
            .border(0.5.dp, rim, RoundedCornerShape(18.dp))
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            label.uppercase(),
            color = muted,
            fontWeight = FontWeight.Bold,
            fontSize = 9.sp,
            letterSpacing = 1.2.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(3.dp))
        Text(
            value,
            color = color,
            fontSize = 25.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Serif,
            maxLines = 1
        )
        // The "smcp" OpenType feature asks the font for small capitals and has effect only when
        // the font supports it.
        Text(
            unit,
            color = soft,
            fontSize = 10.sp,
            style = TextStyle(fontFeatureSettings = "smcp")
        )
    }
}

@Composable
private fun Panel(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // The interaction source is remembered so it survives recomposition. With indication set to
    // null, a tap runs onClick without any ripple or highlight.
    val interaction = remember { MutableInteractionSource() }
    // The padding comes after clickable, so the whole panel responds to taps, including the 20dp
    // inset.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(28.dp))
            .background(glassFill)
            .border(1.dp, rim, RoundedCornerShape(28.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(20.dp),
        content = { content() }
    )
}

@Composable
private fun CompassDial(
    preferredSize: Dp,
    heading: Double?,
    modifier: Modifier = Modifier
) {
    val labelMeasurer = rememberTextMeasurer()
    val dialFont = FontFamily.Serif

    BoxWithConstraints(modifier) {
        // The dial never grows wider than its container, but the compact font choice below looks
        // at preferredSize, not this diameter.
        val diameter = minOf(maxWidth, preferredSize)
        Canvas(
            Modifier
                .size(diameter)
                .semantics {
                    contentDescription = "Compass dial, " +
                            (heading?.let { NavigationMath.cardinal(it) } ?: "waiting for sensor")
                }
        ) {
            // A radius of 0.44 of the canvas leaves room around the face for the outer rings at
            // r+3, r+7 and r+10 dp.
            val r = 0.44f * size.minDimension
            val c = center

            // Angles are in radians on the canvas, where 0 points right and the y axis points
            // down, so -π/2 points straight up.
            fun point(angle: Double, radius: Float) = Offset(
                c.x + cos(angle).toFloat() * radius,
                c.y + sin(angle).toFloat() * radius
            )

            fun triangle(p1: Offset, p2: Offset, p3: Offset, color: Color) {
                val p = Path().apply {
                    moveTo(p1.x, p1.y)
                    lineTo(p2.x, p2.y)
                    lineTo(p3.x, p3.y)
                    close()
                }
                drawPath(p, color)
            }

            drawCircle(
                Brush.radialGradient(listOf(Color(0xFF192739), Color(0xFF0B121D)), c, r),
                r
            )
            drawCircle(Color(0xFF314157), r + 7.dp.toPx(), style = Stroke(5.dp.toPx()))
            drawCircle(Color(0xFF0A101A), r + 3.dp.toPx(), style = Stroke(2.dp.toPx()))
            drawCircle(muted.copy(alpha = 0.45f), r + 10.dp.toPx(), style = Stroke(1.dp.toPx()))
            drawCircle(soft, r, style = Stroke(1.dp.toPx()))
            drawCircle(soft.copy(alpha = 0.5f), 0.55f * r, style = Stroke(1.dp.toPx()))

            // Ticks every 2°, longer at every 10° and 30°; labels every 30°.
            for (deg in 0 until 360 step 2) {
                // Each mark is placed at its card bearing minus the heading, minus 90°, so the
                // bearing equal to the heading lands at the top. For example, with heading 90 the
                // "E" label at deg 90 gets -90°, which is straight up. With no heading the card
                // rests with N at the top.
                val a = Math.toRadians(deg - (heading ?: 0.0) - 90)
                val major = deg % 30 == 0
                // Ticks reach inward from the rim by 15dp every 30°, 9dp at other multiples of
                // 10°, and 4dp for the remaining 2° steps.
                val inner = r - (if (major) 15 else if (deg % 10 == 0) 9 else 4).dp.toPx()
                drawLine(
                    if (deg == 0) accent else if (major) ink else soft,
                    point(a, inner),
                    point(a, r),
                    if (major) 2.dp.toPx() else 1.dp.toPx()
                )
                if (deg % 30 == 0) {
                    val cardinal = deg % 90 == 0
                    val label = when (deg) {
                        0 -> "N"
                        90 -> "E"
                        180 -> "S"
                        270 -> "W"
                        else -> deg.toString()
                    }
                    // Below a preferred size of 200dp, cardinal labels shrink from 17sp to 12sp
                    // and numeric labels from 10sp to 7sp.
                    val compact = preferredSize < 200.dp
                    val layout = labelMeasurer.measure(
                        label,
                        TextStyle(
                            color = if (deg == 0) accent else if (cardinal) ink else muted,
                            fontSize = (if (cardinal) (if (compact) 12 else 17) else (if (compact) 7 else 10)).sp,
                            fontWeight = if (cardinal) FontWeight.Bold else FontWeight.Normal,
                            fontFamily = dialFont
                        )
                    )
                    val p = point(a, r * 0.74f)
                    // The measured text is shifted by half its size so the label is centered on
                    // its point at 74% of the radius.
                    drawText(
                        layout,
                        topLeft = Offset(p.x - layout.size.width / 2, p.y - layout.size.height / 2)
                    )
                }
            }

            if (heading != null) {
                // This uses the same rotation as the card's 0° tick, so the needle's north end
                // always points at the card's "N".
                val a = Math.toRadians(-heading - 90)

                // Offset from the center along the needle axis and across it.
                fun point(along: Float, across: Float) = Offset(
                    c.x + cos(a).toFloat() * along - sin(a).toFloat() * across,
                    c.y + sin(a).toFloat() * along + cos(a).toFloat() * across
                )

                val north = point(r * 0.6f, 0f)
                val south = point(-r * 0.6f, 0f)
                val left = point(0f, -r * 0.09f)
                val right = point(0f, r * 0.09f)
                // Each end of the needle is two triangles that share the center, one on each side
                // of the axis. The two halves get different colors so the needle looks shaded.
                triangle(north, left, c, Color(0xFFFFAC72))
                triangle(north, c, right, accent)
                triangle(south, left, c, ink)
                triangle(south, c, right, muted)
                // The hub is drawn after the needle so it covers where the four triangles meet.
                drawCircle(background, 8.dp.toPx())
                drawCircle(accent, 8.dp.toPx(), style = Stroke(1.5.dp.toPx()))
                drawCircle(ink, 2.dp.toPx())
            }

            // Fixed lubber mark above the dial.
            val tip = Path().apply {
                moveTo(c.x, c.y - r + 12.dp.toPx())
                lineTo(c.x - 5.dp.toPx(), c.y - r - 2.dp.toPx())
                lineTo(c.x + 5.dp.toPx(), c.y - r - 2.dp.toPx())
                close()
            }
            drawPath(tip, accent)
            drawLine(
                accent,
                Offset(c.x, c.y - r - 13.dp.toPx()),
                Offset(c.x, c.y - r - 7.dp.toPx()),
                2.dp.toPx()
            )
        }
    }
}


/**
 * The angle is in radians. The tip lies tip units ahead of center and the tail lies tail units
 * behind it. The two side points sit base units out, at ±0.055 rad from the axis. For example,
 * base 20px gives a half-width of about 20·sin(0.055) ≈ 1.1px.
 */
private fun DrawScope.drawNeedle(
    center: Offset,
    angle: Float,
    tip: Float,
    tail: Float,
    base: Float,
    color: Color
) {
    val needle = Path().apply {
        moveTo(center.x + cos(angle) * tip, center.y + sin(angle) * tip)
        lineTo(center.x + cos(angle - 0.055f) * base, center.y + sin(angle - 0.055f) * base)
        lineTo(center.x - cos(angle) * tail, center.y - sin(angle) * tail)
        lineTo(center.x + cos(angle + 0.055f) * base, center.y + sin(angle + 0.055f) * base)
        close()
    }
    drawPath(needle, color)
}

@Composable
private fun NorthGauge(
    heading: Double?,
    enabled: Boolean,
    variance: Float?,
    source: FusedHeadingSource,
    provenance: String,
    modifier: Modifier = Modifier
) {
    // A missing heading forces Unavailable, whatever the variance.
    val confidence = if (heading != null) HeadingConfidence.forVariance(variance, enabled) else HeadingConfidence.Unavailable
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("HEADING", color = muted, fontWeight = FontWeight.Bold, fontSize = 11.sp, letterSpacing = 1.4.sp)
        Text(
            heading?.let { "${it.roundToInt()}$degreeSymbol" } ?: "—",
            color = ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics {
                val c = if (heading != null) NavigationMath.cardinal(heading) else "waiting for sensor"
                contentDescription = "Heading $c, $confidence, ${source.label}"
            }
        )
        // Interpolating the enum prints its name, for example "GPS fix · High". High is drawn in
        // the success color only for the compass, and in the softer color when the source is GPS.
        Text(
            "$provenance · $confidence",
            color = when (confidence) {
                HeadingConfidence.High -> if (source == FusedHeadingSource.Gps) soft else success
                HeadingConfidence.Medium -> soft
                HeadingConfidence.Low -> warning
                HeadingConfidence.Unavailable -> muted
            },
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp
        )
    }
}

/** Heading-error uncertainty indicator. */
@Composable
private fun SigmaIndicator(
    heading: Double?,
    source: FusedHeadingSource,
    sigma: Double?,
    state: CalibrationState,
    modifier: Modifier = Modifier
) {
    data class Sigma(val copy: String, val color: Color)

    // A compass reading that arrives without a sigma counts as still calibrating, even when the
    // state says Calibrated.
    val needsCalibration = state == CalibrationState.NeedsCalibration ||
            (source == FusedHeadingSource.Compass && heading != null && sigma == null)
    val hasHeading = heading != null
    // The branches are checked in order. A missing heading wins over everything, and a known sigma
    // wins over the calibration state.
    val display = when {
        !hasHeading -> Sigma("waiting for sensor", muted)
        sigma != null -> {
            // The thresholds pick the text and color together. For example, sigma 2.5 gives
            // "accuracy excellent" in green, 12.4 gives "accuracy ±12°" in the warning color, and
            // 25.6 gives "±26°" in the warning color at 80% alpha with no prefix.
            val (label, weight) = when {
                sigma <= 3.0 -> "excellent" to FontWeight.Bold
                sigma <= 7.0 -> "good" to FontWeight.Bold
                sigma <= 20.0 -> "±${sigma.roundToInt()}$degreeSymbol" to FontWeight.Medium
                else -> "±${sigma.roundToInt()}$degreeSymbol" to FontWeight.Medium
            }
            when {
                sigma <= 3.0 -> Sigma(label, success)
                sigma <= 7.0 -> Sigma(label, accent)
                sigma <= 20.0 -> Sigma(label, warning)
                else -> Sigma("±${sigma.roundToInt()}$degreeSymbol", warning.copy(alpha = 0.8f))
            }.copy(copy = (if (sigma <= 20.0) "accuracy " else "") + label)
        }
        needsCalibration -> Sigma("calibrating", warning)
        else -> Sigma("—", muted)
    }

    val (copy, color) = display
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier.semantics {
            contentDescription = "Heading accuracy $copy"
        }
    ) {
        Text("ACCURACY", color = muted, fontWeight = FontWeight.Bold, fontSize = 9.sp, letterSpacing = 1.2.sp)
        Text(
            copy,
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

private const val MapTapToleranceDp = 36f

private enum class FusedHeadingSource(val label: String) { Compass("Compass"), Gps("GPS") }

private enum class CalibrationState { NeedsCalibration, Calibrated }

private enum class HeadingConfidence {
    High, Medium, Low, Unavailable;

    companion object {
        // Variance is in square degrees: up to 3° of spread is high, up to 7° medium, more is low.
        fun forVariance(variance: Float?, enabled: Boolean) = when {
            !enabled || variance == null -> Unavailable
            variance <= 9f -> High
            variance <= 49f -> Medium
            else -> Low
        }
    }
}
