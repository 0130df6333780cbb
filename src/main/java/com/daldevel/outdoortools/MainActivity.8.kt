package com.daldevel.outdoortools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

@Composable private fun Places(engine: OutdoorEngine) {
    var name by rememberSaveable { mutableStateOf("") }
    var pendingDelete by rememberSaveable { mutableStateOf<Place?>(null) }
    var message by rememberSaveable { mutableStateOf("") }

    Tile("Save current place", "Uses the latest good GPS fix. One fix is saved; it does not create a tracking timeline.") {
        // Input is capped at 80 characters as it is typed, so a saved name is never longer than
        // that.
        OutlinedTextField(value = name, onValueChange = { name = it.take(80) }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Place name") })
        // The name is cleared only after a successful save, so a failed save keeps the typed text
        // for a retry.
        Button(
            onClick = { val saved = engine.save(name); message = if (saved) { name = ""; "Place saved on this device" } else "Could not save. Check GPS and device storage." },
            enabled = engine.freshFix != null,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(18.dp)
        ) { Text("Save current place", fontWeight = FontWeight.Bold) }
        if (message.isNotEmpty()) Text(message, color = accent)
        Text("${engine.places.size} saved places · straight-line guidance", color = muted)
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keying rows by place id keeps each row's state with its place when earlier items are
        // deleted.
        items(engine.places, key = { it.id }) { place ->
            Tile(place.name, null) {
                Text("${place.lat.fmt(6)}, ${place.lon.fmt(6)}", color = muted)
                val fix = engine.freshFix
                if (fix != null) {
                    val distance = NavigationMath.distance(fix.latitude, fix.longitude, place.lat, place.lon)
                    val trueBearing = NavigationMath.bearing(fix.latitude, fix.longitude, place.lat, place.lon)
                    // Direction relative to the top of the screen, corrected for magnetic declination
                    val relative = engine.heading?.let { heading -> engine.declination?.let { NavigationMath.normalize(trueBearing - heading - it) } }
                    // Distances of 1000 m or more switch to km with two decimals, so 1534 m shows
                    // as "1.53 km".
                    Metric("Straight-line distance", if (distance >= 1000) "${(distance / 1000).fmt(2)} km" else "${distance.fmt(0)} m")
                    // Bearings are only shown when the distance exceeds both 3 m and the fix's
                    // reported accuracy. Inside that radius the direction could point anywhere, so
                    // a plain message replaces it. With 12 m accuracy, a place 10 m away shows no
                    // bearing.
                    if (distance > max(3.0, fix.accuracy.toDouble())) {
                        Metric("True bearing", "${trueBearing.fmt(0)}°")
                        // relative is null when either heading or declination is unknown, so this
                        // reading depends on how fmt handles null.
                        Metric("Clockwise from screen top", relative.fmt(0) + "°")
                    } else Text("Within GPS accuracy of this place", color = accent)
                } else Text("A fresh GPS fix is needed for distance and direction.", color = muted)
                Text("Direct bearing only. Terrain and safe routes are not evaluated.", color = muted, fontSize = 12.sp)
                TextButton(onClick = { pendingDelete = place }) { Text("Delete this place") }
            }
        }
    }

    // Keeping the place in rememberSaveable lets the confirmation dialog come back after the
    // activity is recreated.
    pendingDelete?.let { place ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete ${place.name}?") },
            text = { Text("This removes only this place from this device. Other data is unchanged.") },
            confirmButton = {
                TextButton(onClick = {
                    val deleted = engine.delete(place.id)
                    message = if (deleted) "Place deleted" else "Could not delete place"
                    pendingDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } }
        )
    }
}

@Composable private fun CompassDial(heading: Double?, preferredSize: Dp = 292.dp) {
    val textMeasurer = rememberTextMeasurer()
    val labelFontFamily = MaterialTheme.typography.bodyMedium.fontFamily
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        compassDialBody(preferredSize, heading, textMeasurer, labelFontFamily)
    }
}

@Composable private fun BoxWithConstraintsScope.compassDialBody(preferredSize: Dp, heading: Double?, textMeasurer: TextMeasurer, labelFontFamily: FontFamily?) {
        // The dial is the preferred size unless it would overrun the box, keeping 24 dp of margin
        // on each axis, but never drops below 180 dp even if that overflows a small box. For
        // example, a 300 dp wide box gives min(292, 276) = 276 dp.
        val dial = minOf(preferredSize, maxWidth - 24.dp, maxHeight - 24.dp).coerceAtLeast(180.dp)
        Box(Modifier.size(dial), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize().semantics { contentDescription = "Magnetic compass heading ${heading.fmt(0)} degrees" }) {
                val c = Offset(size.width / 2f, size.height / 2f)
                // The 14 px inset keeps the 3 px outline stroke and the tick ends inside the
                // canvas.
                val r = size.minDimension / 2f - 14f
                val outline = Color(0xFF8EA0A8)
                val text = Color(0xFFEDF6F5)
                val cardinalColors = mapOf(
                    "N" to Color(0xFFFF7676),
                    "E" to Color(0xFF7DDCCF),
                    "S" to Color(0xFF9BB6FF),
                    "W" to Color(0xFFFFC071)
                )
                val red = Color(0xFFFF7676)
                val teal = Color(0xFF7DDCCF)
                drawOval(Color(0x121BCFB4), Offset(c.x - r * .82f, c.y - r * .82f), Size(r * 1.64f, r * 1.64f))
                drawCircle(outline, r, c, style = Stroke(3f))
                repeat(36) { i ->
                    val a = Math.toRadians(i * 10.0 - 90)
                    val major = i % 3 == 0
                    drawLine(if (major) text else outline, Offset(c.x + cos(a).toFloat() * (r - if (major) 22f else 12f), c.y + sin(a).toFloat() * (r - if (major) 22f else 12f)), Offset(c.x + cos(a).toFloat() * r, c.y + sin(a).toFloat() * r), if (major) 2f else 1f)
                }
                // Label angles are given directly in canvas terms, so N at -90 sits at the top and
                // E at 0 sits at the right, matching the ticks.
                listOf("N" to -90.0, "E" to 0.0, "S" to 90.0, "W" to 180.0).forEach { (label, degrees) ->
                    val a = Math.toRadians(degrees)
                    val layout = textMeasurer.measure(label, TextStyle(cardinalColors.getValue(label), 14.sp, FontWeight.Bold, fontFamily = labelFontFamily))
                    // Half the measured text size is subtracted so each label is centred on its
                    // point, 48 px inside the rim.
                    drawText(layout, topLeft = Offset(c.x + cos(a).toFloat() * (r - 48f) - layout.size.width / 2f, c.y + sin(a).toFloat() * (r - 48f) - layout.size.height / 2f))
                }
                if (heading != null) {
                    // Canvas angles start at the positive x axis (east on screen) and grow
                    // clockwise because y points down, so 90 is subtracted to put heading 0 at the
                    // top. A heading of 90 gives 0 radians, pointing right.
                    val h = Math.toRadians(heading - 90)
                    drawLine(red, c, Offset(c.x + cos(h).toFloat() * (r - 32f), c.y + sin(h).toFloat() * (r - 32f)), 6f, StrokeCap.Round)
                    // Adding 90 instead of subtracting places this shorter tail exactly opposite
                    // the red needle.
                    val e = Math.toRadians(heading + 90)
                    drawLine(teal, c, Offset(c.x + cos(e).toFloat() * (r * .66f), c.y + sin(e).toFloat() * (r * .66f)), 4f, StrokeCap.Round)
                }
                drawCircle(Color.White, 8f, c)
            }
        }
}
