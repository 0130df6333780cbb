package com.daldevel.outdoortools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// Draws the two-axis level bubble from the roll and pitch readings; each axis saturates at 15 degrees.
@Composable
private fun LevelBubble(roll: Double?, pitch: Double?) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(maxHeight = 260.dp)
            .aspectRatio(1.2f)
            .semantics {
                contentDescription = "Two axis level bubble"
            }
    ) {
        // The ring radius takes 40% of the shorter side, leaving margin inside the canvas.
        val radius = size.minDimension * 0.4f
        drawCircle(color = soft, radius = radius, style = Stroke(width = 2.dp.toPx()))
        drawCircle(color = soft, radius = radius * 0.2f, style = Stroke(width = 1.dp.toPx()))
        drawLine(muted, Offset(center.x - radius, center.y), Offset(center.x + radius, center.y), strokeWidth = 1.dp.toPx())
        drawLine(muted, Offset(center.x, center.y - radius), Offset(center.x, center.y + radius), strokeWidth = 1.dp.toPx())
        // Without both readings only the rings and crosshair are drawn, with no bubble.
        if (roll != null && pitch != null) {
            val bubbleSize = radius * 0.12f
            // Roll divided by 15 is clamped to -1..1, so the bubble stops at 80% of the ring
            // radius and never leaves the outer circle; e.g. roll 7.5 on radius 100 gives +40 px.
            val x = center.x + (roll / 15).coerceIn(-1.0, 1.0).toFloat() * radius * 0.8f
            // Screen y grows downward, so the pitch term is subtracted to move the bubble up for
            // positive pitch.
            val y = center.y - (pitch / 15).coerceIn(-1.0, 1.0).toFloat() * radius * 0.8f
            drawCircle(color = accent, radius = bubbleSize, center = Offset(x, y))
        }
    }
}
