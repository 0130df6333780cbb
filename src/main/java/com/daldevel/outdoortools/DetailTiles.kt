/*
 * Renders the tile cards of an outdoor tools screen from the readings of an OutdoorEngine.
 * Instrument picks one of six tool tiles by index, and Details adds diagnostic, location, guide or
 * privacy tiles by index; both build their content from Tile cards filled with Metric and BigValue
 * rows. Engine values are read again on each recomposition and passed through fmt, which turns
 * null into a dash. User actions leave through callbacks such as setNorth, toggleTorch and
 * request. Per-screen UI state, such as the target bearing, the coordinate options and the typed
 * destination, lives in remember or rememberSaveable inside the composables rather than in the
 * engine. Two Canvas drawings, the compass and the level bubble, turn angles into screen geometry
 * with 0° at the top.
 */
package com.daldevel.outdoortools

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Formats with String.format and so uses the default locale's decimal separator. Null becomes an
 * em dash, so missing readings never print as "null". For example 12.345.fmt() gives "12.3" and
 * 12.345.fmt(0) gives "12". Rounding can reach the wrap value: 359.6.fmt(0) prints "360".
 */
internal fun Double?.fmt(digits: Int = 1): String = this?.let { "%.${digits}f".format(it) } ?: "—"

/**
 * Chooses the tool tile for index i, and any index outside 0..5 draws nothing. The north flag and
 * its setter belong to the caller. The torch action is only forwarded, never performed here.
 */
@Composable
private fun Instrument(i: Int, e: OutdoorEngine, north: Boolean, setNorth: (Boolean) -> Unit, toggleTorch: () -> Unit) {
    // The target bearing is held with remember and not rememberSaveable, so it is lost whenever
    // this composable leaves composition or the activity is recreated.
    var target by remember { mutableStateOf<Double?>(null) }
    // Computed once per recomposition for the selected reference and shared by every branch below.
    // Null means no heading is available, and every dependent value then falls back to a dash.
    val h = e.heading(north)

    when (i) {
        0 -> Tile("Compass") {
            val labels = listOf("Magnetic", "True north")
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Index 1 stands for true north, so a segment is selected when its index matches
                // the flag. A click clears target first, because a bearing saved against one north
                // reference does not compare with headings in the other.
                labels.forEachIndexed { index, label ->
                    SegmentedButton(
                        selected = north == (index == 1),
                        onClick = {
                            target = null
                            setNorth(index == 1)
                        },
                        shape = SegmentedButtonDefaults.itemShape(index, labels.size)
                    ) { Text(label, fontSize = 13.sp) }
                }
            }

            Text(
                "Figures are shown to one decimal place when they are below 10; the compass face rotates by the angle that was measured exactly before rounding. If True north is selected, the required magnetic declination must be applied from a current and accurate source.",
                color = muted,
                fontSize = 12.sp
            )

            // The canvas receives the unrounded doubles, so the needle angle is exact while the
            // Bearing metric below is rounded to whole degrees.
            CompassCanvas(h, target)

            Metric("Bearing", h.fmt(0) + "°")

            Metric("Cardinal", h.cardinal())

            // With no target nothing is shown. With a target but no current heading, only the
            // target metric appears and the turn hint is skipped.
            target?.let { bearing ->
                Metric("Target bearing", bearing.fmt(0) + "°")
                h?.let { current ->
                    // Signed turn angle in the range -180..180
                    val delta = NavigationMath.normalize(bearing - current + 180) - 180
                    Text(
                        if (abs(delta) < 2) {
                            "Aligned with target"
                        } else {
                            "Turn ${if (delta > 0) "right" else "left"} ${abs(delta).fmt(0)}°"
                        },
                        color = accent
                    )
                }
            }

            Text("Bearings use the selected north reference. This points along a direction; it does not track a route.", color = muted, fontSize = 12.sp)
        }
        1 -> Tile("Reverse course") {
            // The opposite direction is the heading plus 180, wrapped. A heading of 200 gives 380,
            // which wraps to 20 if normalize maps into 0..360. A null heading shows only the dash.
            Metric("Reverse bearing", h?.let { NavigationMath.normalize(it + 180).fmt(0) + "°" } ?: "—")
            // The first press copies the current heading into target and the next press clears it.
            // The button is disabled while no heading exists.
            OutlinedButton(
                onClick = { target = if (target == null) h else null },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = h != null,
                shape = RoundedCornerShape(14.dp)
            ) { Text(if (target == null) "Set target to current bearing" else "Clear target bearing") }
            // Uses the same signed-delta rule as the compass tile, so both tiles give the same
            // hint for the same target.
            target?.let { bearing ->
                Metric("Target bearing", bearing.fmt(0) + "°")
                h?.let { current ->
                    // Signed turn angle in the range -180..180
                    val delta = NavigationMath.normalize(bearing - current + 180) - 180
                    Text(
                        if (abs(delta) < 2) {
                            "Aligned with target"
                        } else {
                            "Turn ${if (delta > 0) "right" else "left"} ${abs(delta).fmt(0)}°"
                        },
                        color = accent
                    )
                }
            }
            Text("Bearings use the selected north reference. This points along a direction; it does not track a route.", color = muted, fontSize = 12.sp)
        }
        2 -> Tile("Location") {
            // Six decimals of latitude are roughly 0.1 m on the ground. A missing fresh fix shows
            // a dash.
            BigValue(e.freshFix?.latitude.fmt(6), "Latitude · decimal degrees")
            BigValue(e.freshFix?.longitude.fmt(6), "Longitude · decimal degrees")
            Text("GPS works without mobile data. A first fix can take several minutes under open sky.", color = muted)
        }
        3 -> Tile("Altitude and pressure") {
            // On Android, Location reports 0 when it has no altitude, so takeIf turns that case
            // into a dash. The unit is still appended, which gives "— m".
            BigValue(e.freshFix?.takeIf { it.hasAltitude() }?.altitude.fmt() + " m", "GPS altitude above WGS84 ellipsoid")
            HorizontalDivider()
            // The pressure is widened to Double before formatting. With no reading the tile shows
            // "— hPa".
            BigValue(e.pressure?.toDouble().fmt() + " hPa", "Ambient air pressure")
            Text(
                if (e.hasBarometer) {
                    "Pressure is measured by your device. No pressure-derived altitude is shown without a calibrated reference."
                } else {
                    "Barometer not available on this device."
                },
                color = muted
            )
        }
        4 -> Tile("Level") {
            // The bubble receives the raw angles, and the metrics below round them to one decimal.
            LevelBubble(e.roll, e.pitch)
            Metric("Left / right", e.roll.fmt() + "°")
            Metric("Top / bottom", e.pitch.fmt() + "°")
            Text(
                if (!e.hasLevel) "Gravity / accelerometer sensor unavailable" else "Place the phone flat on the surface. Camera bumps and cases can affect the result.",
                color = muted
            )
        }
        5 -> Tile("Torch") {
            BigValue(if (e.torch) "ON" else "OFF", "Rear LED flashlight")
            // The button is disabled when the engine reports no usable torch. Its label follows
            // e.torch, so it flips only after the engine's state changes.
            Button(
                onClick = toggleTorch,
                modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                enabled = e.torchAvailable,
                shape = RoundedCornerShape(18.dp)
            ) { Text(if (e.torch) "Turn off flashlight" else "Turn on flashlight") }
            Text(e.torchStatus, color = muted)
            Text("The light turns off when you leave the app.", color = muted, fontSize = 13.sp)
        }
    }
}

@Composable
private fun CompassCanvas(heading: Double?, target: Double?) {
    // The cardinal label feeds both the canvas's spoken description and the visible Bearing line
    // under it.
    val label = heading.cardinal()
    val description = if (heading == null) {
        "Compass unavailable"
    } else {
        "Compass bearing ${heading.fmt(0)} degrees, $label"
    }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(280.dp)
            .semantics { contentDescription = description }
    ) {
        val center = Offset(size.width / 2, size.height / 2)
        // The dial radius is 39% of the shorter side, and the outer ring adds 42 px, not dp. For
        // example, at a density of 2.75 the 280 dp height is 770 px, so the radius is about 300 px
        // and the ring is 342 px, which fits inside the 385 px half-height.
        val radius = min(size.width, size.height) * .39f
        drawCircle(Color(0xFFF6F7F7), radius + 42, center)
        drawCircle(Color(0xFFD0D6DA), radius + 42, center, style = Stroke(3f))
        // The inner disc is drawn before the ticks, which run from radius - length up to radius.
        drawCircle(Color(0xFFE5EDF8), radius, center)
        // Draws 36 ticks, one every 10°, from the rim inward. Multiples of 30 are major: 24 px
        // long, 3 px wide and dark. The rest are 10 px long and 1.5 px wide. Subtracting 90° puts
        // 0° at the top, and because screen y grows downward, increasing degrees run clockwise.
        for (degree in 0 until 360 step 10) {
            val major = degree % 30 == 0
            val length = if (major) 24f else 10f
            val inner = radius - length
            val angle = Math.toRadians(degree.toDouble() - 90)
            drawLine(
                if (major) Color(0xFF20262B) else Color(0xFF8A9297),
                Offset(
                    center.x + cos(angle).toFloat() * inner,
                    center.y + sin(angle).toFloat() * inner
                ),
                Offset(
                    center.x + cos(angle).toFloat() * radius,
                    center.y + sin(angle).toFloat() * radius
                ),
                if (major) 3f else 1.5f
            )
        }
        drawCircle(Color(0xFF8D99A5), radius, center, style = Stroke(2f))
        // Cardinal marks sit between 82% and 94% of the radius, inside the tick ring, at 0, 90,
        // 180 and 270.
        for (degree in listOf(0, 90, 180, 270)) {
            val angle = Math.toRadians(degree.toDouble() - 90)
            drawLine(
                Color(0xFF354049),
                Offset(
                    center.x + cos(angle).toFloat() * (radius * .82f),
                    center.y + sin(angle).toFloat() * (radius * .82f)
                ),
                Offset(
                    center.x + cos(angle).toFloat() * (radius * .94f),
                    center.y + sin(angle).toFloat() * (radius * .94f)
                ),
                2f
            )
        }
        // Draws a triangular head with its tip on the rim and its base 26% of the radius back
        // toward the center. side is the unit perpendicular (-sin, cos) scaled to width × 1.6, so
        // a width of 6 gives a base 19.2 px across. A translucent shaft then joins the center to
        // the base. A null value draws nothing.
        fun hand(value: Double?, color: Color, width: Float) {
            value ?: return
            val angle = Math.toRadians(value - 90)
            val tip = Offset(
                center.x + cos(angle).toFloat() * radius,
                center.y + sin(angle).toFloat() * radius
            )
            val side = Offset(-sin(angle).toFloat(), cos(angle).toFloat()) * (width * 1.6f)
            val base = tip - Offset(cos(angle).toFloat(), sin(angle).toFloat()) * (radius * .26f)
            drawPath(
                Path().apply {
                    moveTo(tip.x, tip.y)
                    lineTo(base.x + side.x, base.y + side.y)
                    lineTo(base.x - side.x, base.y - side.y)
                    close()
                },
                color
            )
            drawLine(color.copy(alpha = .55f), center, base, width)
        }
        // The target hand is drawn first, so the heading hand paints over it when the two
        // coincide. The hub drawn last covers both shaft ends.
        hand(target, Color(0xFF1C6B79), 4f)
        hand(heading, Color(0xFFB42318), 6f)
        drawCircle(Color(0xFF111827), 8f, center)
    }
    // A polite live region lets screen readers announce bearing changes without interrupting
    // current speech.
    Text(
        "Bearing: ${heading.fmt(0)} degrees · $label",
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite }
    )
}

/**
 * Turns engine availability flags into labels. Permission has three states: granted takes
 * precedence, a request made without a grant reads as denied, and otherwise it reads as not
 * requested.
 */
@Composable
fun DataCheckTile(e: OutdoorEngine) {
    Metric("Magnetic heading", if (e.hasMagnet) "Available" else "Unavailable")
    Metric("True north provider", if (e.hasGravity) "Available" else "Unavailable")
    Metric("Barometer", if (e.hasBarometer) "Available" else "Unavailable")
    Metric("Location provider", if (e.hasGps) "Enabled" else "Disabled")
    Metric("Location permission", when {
        e.hasPermission -> "Granted"
        e.requestedPermission -> "Denied"
        else -> "Not requested"
    })
    // Ages are bucketed into seconds below 60, minutes below 3600, and hours above that. With
    // whole-number ages the division truncates, so 125 shows "2 min" and 7300 shows "2 h".
    Metric("Fix age", e.ageSeconds?.let { 
        when {
            it < 60 -> "$it s"
            it < 3600 -> "${it / 60} min"
            else -> "${it / 3600} h"
        }
    } ?: "—")
    Text("These are practical provider checks, not certified GNSS accuracy estimates.", color = muted, fontSize = 12.sp)
}

/**
 * The conditions are separate ifs, not a when. Index 0 therefore gets the sensor-health tile
 * followed by the location tile, indices 1 and 2 get only the location tile, 3 gets the guide, 4
 * gets privacy, and any other index gets nothing.
 */
@Composable
internal fun Details(i: Int, e: OutdoorEngine, request: () -> Unit, settings: () -> Unit, appSettings: () -> Unit) {
    if (i == 0) Tile("Sensor health") { DataCheckTile(e) }
    if (i in 0 until 3) {
        LocationTile(e, request, settings, appSettings)
    }
    if (i == 3) {
        Tile("Reading guide") { ReadingGuideTile() }
    }
    if (i == 4) {
        Tile("Privacy by design") { PrivacyTile(appSettings) }
    }
}

@Composable
fun ReadingGuideTile() {
    Text("Start with the largest value on the active screen. Tap details only when you need sensor diagnostics.", color = muted)
    Metric("Compass", "Direction relative to magnetic or true north, depending on the selected reference.")
    Metric("Reverse course", "The opposite direction from the displayed bearing; it is not a calculated route.")
    Metric("Location", "WGS84 latitude and longitude only; altitude and pressure are on their own tab.")
    Metric("Pressure", "Live ambient air pressure. No pressure-derived altitude is shown without a known local reference.")
    Metric("Level", "Device orientation only; it cannot correct magnetic or barometric readings.")
}

@Composable
private fun LocationTile(
    e: OutdoorEngine,
    request: () -> Unit,
    settings: () -> Unit,
    appSettings: () -> Unit
) {
    Tile("Location provider") {
        val fix = e.freshFix
        // The first failing condition decides the content. Permission is checked first, then
        // whether the provider is enabled, then whether a fresh fix exists. Coordinates appear
        // only when all three pass.
        when {
            !e.hasPermission -> {
                Text(
                    if (e.requestedPermission) {
                        "Location permission is denied. To keep coordinates private until you request them, the app does not monitor location in the background."
                    } else {
                        "When you refresh location, Android provider data is used without mobile data. The app does not monitor location in the background."
                    },
                    color = muted
                )
                // Before any request the button asks for permission. Once a request has been made
                // without a grant, it opens app settings instead.
                Button(
                    onClick = { if (e.requestedPermission) appSettings() else request() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text(if (e.requestedPermission) "Open app settings" else "Request location once")
                }
            }
            !e.hasGps -> {
                Text("Android location provider is turned off. Open system settings when you need coordinates.", color = muted)
                OutlinedButton(
                    onClick = settings,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Open system settings") }
            }
            fix == null -> {
                Text("Ready for a manual one-time provider-derived location. Nothing is sent anywhere.", color = muted)
                Button(
                    onClick = request,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Refresh location once") }
            }
            else -> {
                BigValue(fix.latitude.fmt(6), "Latitude · decimal degrees")
                BigValue(fix.longitude.fmt(6), "Longitude · decimal degrees")
                // Both the magnetic and true headings are passed, so NavigationValues can switch
                // reference through its own toggle, independent of the compass tile's flag.
                NavigationValues(fix.latitude, fix.longitude, e.heading(false), e.heading(true), e.declination)
                // While a refresh is running the button is replaced by text, so it cannot be
                // pressed again until the refresh ends.
                if (e.locationRefreshing) {
                    Text("Refreshing provider-derived location…", color = muted, modifier = Modifier.semantics { stateDescription = "Refreshing location" })
                } else {
                    OutlinedButton(
                        onClick = request,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = RoundedCornerShape(14.dp)
                    ) { Text("Refresh location once") }
                }
            }
        }
        Text(
            "DOP uses complete satellite geometry when Android provides it; the rough accuracy range is derived from the provider estimate and HDOP × provider UERE. These are estimates, not a compass calibration or certified position quality.",
            color = warning,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun NavigationValues(latitude: Double, longitude: Double, magnetic: Double?, trueHeading: Double?, declination: Double?) {
    // These toggles and the typed target use rememberSaveable, so they survive activity
    // recreation, unlike the compass target bearing.
    var grid by rememberSaveable { mutableStateOf(false) }
    var mgrs by rememberSaveable { mutableStateOf(false) }
    // True north is the default.
    var trueNorth by rememberSaveable { mutableStateOf(true) }
    var target by rememberSaveable { mutableStateOf("") }
    // Parses the input by turning degree signs into spaces and spaces into commas, splitting on
    // commas, then dropping blanks and non-numbers. Exactly two numbers must remain. For example,
    // "52.2053°, 0.1213" becomes "52.2053,,0.1213", which gives (52.2053, 0.1213). The input "52 N
    // 0 E" drops N and E and gives (52.0, 0.0).
    val destination = target.replace("°", " ")
        .replace(" ", ",")
        .split(",")
        .filter { it.isNotBlank() }
        .mapNotNull { it.toDoubleOrNull() }
        .takeIf { it.size == 2 }
        ?.let { it[0] to it[1] }
    Text("Coordinate options", fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("UTM easting / northing")
        Checkbox(checked = grid, onCheckedChange = { grid = it }, modifier = Modifier.semantics { contentDescription = "UTM easting / northing coordinates" })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("MGRS 1 m code")
        Checkbox(checked = mgrs, onCheckedChange = { mgrs = it }, modifier = Modifier.semantics { contentDescription = "MGRS 1 metre code" })
    }
    // UTM text appears only while the grid option is checked. Otherwise the line just names the
    // decimal-degree format shown above.
    Text(
        if (grid) "UTM: ${NavigationMath.utmLabel(latitude, longitude)}" else "WGS84 decimal degrees",
        color = muted,
        modifier = Modifier.semantics { stateDescription = if (grid) "UTM coordinates shown" else "Decimal-degree coordinates shown" }
    )
    if (mgrs) Text("MGRS: ${NavigationMath.mgrsValue(latitude, longitude)}", color = muted)
    HorizontalDivider()
    Text("Declination and navigation sources", fontWeight = FontWeight.Bold)
    Text("Show")
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        listOf("Magnetic", "True").forEachIndexed { index, label ->
            SegmentedButton(selected = trueNorth == (index == 1), onClick = { trueNorth = index == 1 }, shape = SegmentedButtonDefaults.itemShape(index, 2)) { Text(label) }
        }
    }
    // The displayed bearing follows this composable's own trueNorth toggle, not the north flag
    // used by the compass tile.
    val shownBearing = if (trueNorth) trueHeading else magnetic
    Text(
        shownBearing?.let { "Bearing: ${it.fmt(0)}° ${if (trueNorth) "true north" else "magnetic north"}" } ?: "Compass heading unavailable",
        color = muted,
        modifier = Modifier.semantics { stateDescription = shownBearing?.let { "Bearing ${it.fmt(0)} degrees, ${if (trueNorth) "true north" else "magnetic north"}" } ?: "Compass unavailable" }
    )
    Text("Current distance and bearing from current location", color = muted)
    OutlinedTextField(
        value = target,
        onValueChange = { target = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        label = { Text("Target · lat, lon") },
        supportingText = { Text("Format: 52.205300, 0.121300 or 52.205300,0.121300") },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Decimal
        )
    )
    // Distance is always shown for a parsed target. In magnetic mode the bearing is the geodetic
    // bearing minus the declination, so 100 with a declination of 3 gives 97. A null declination
    // leaves the bearing as a dash.
    destination?.let { (targetLatitude, targetLongitude) ->
        val distance = NavigationMath.distance(latitude, longitude, targetLatitude, targetLongitude)
        // The geodetic bearing is true; the magnetic one takes off the declination.
        val bearing = NavigationMath.bearing(latitude, longitude, targetLatitude, targetLongitude)
            .let { b -> if (trueNorth) b else declination?.let { NavigationMath.normalize(b - it) } }
        val unit = if (trueNorth) "true" else "magnetic"
        Text(
            "Distance: ${NavigationMath.distanceLabel(distance)} · bearing: ${bearing.fmt(0)}° $unit",
            color = muted,
            modifier = Modifier.semantics {
                stateDescription = "Distance ${NavigationMath.distanceLabel(distance)}, bearing ${bearing.fmt(0)} degrees $unit"
            }
        )
    } ?: if (target.isNotBlank()) {
        Text("Enter valid latitude and longitude separated by a comma.", color = warning)
    } else null
    Text("Offline basemap raster tiles are not downloaded or bundled; only the documented local UTM/MGRS conversion is used.", color = muted, fontSize = 12.sp)
}

@Composable
fun PrivacyTile(appSettings: () -> Unit) {
    BulletPoint("No account, personal profile, advertising identifier or tracking library.")
    BulletPoint("Manual location is retrieved once using already-granted foreground permission and is not saved or shared. Nothing is transmitted by the app.")
    BulletPoint("No internet, cloud backup or automatic device-data transfer in this build.")
    Text("Review or withdraw permissions anytime under Android app settings.", color = muted)
    Button(
        onClick = appSettings,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(14.dp)
    ) { Text("Open app settings") }
}

@Composable
fun ReadabilityControls() {
    Tile("Reading aids") {
        Text("Scale and high contrast", fontWeight = FontWeight.Bold)
        Text("Automatic scale follows the system font-size setting. Larger text may scroll on small screens.", color = muted)
        Text("High-contrast text, border and accent are active. Icons and labels keep a non-colour cue inputs are 5 mm or wider where visible.", color = muted, fontSize = 12.sp)
    }
}

@Composable
fun BulletPoint(text: String) = Text("• $text", color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun Tile(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        shape = RoundedCornerShape(22.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            content()
        }
    }
}

@Composable
private fun Metric(label: String, value: String) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
    Column(Modifier.weight(1f)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
        Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun BigValue(value: String, caption: String) = Column {
    Text(value, fontSize = 31.sp, fontWeight = FontWeight.Black)
    Text(caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun LevelBubble(roll: Double?, pitch: Double?) {
    val description = if (roll == null || pitch == null) {
        "Level unavailable"
    } else {
        "Level: ${roll.fmt()} degrees left or right, ${pitch.fmt()} degrees top or bottom"
    }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(170.dp)
            .semantics { contentDescription = description },
        onDraw = {
            val c = Offset(size.width / 2, size.height / 2)
            drawCircle(Color(0xFFF3F4F4), size.minDimension / 2, c, style = Stroke(8f))
            drawCircle(accent, 16f, c + Offset(((roll ?: 0.0) * 3).toFloat(), ((pitch ?: 0.0) * -3).toFloat()))
        }
    )
}
