package com.daldevel.outdoortools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private val tools = listOf("Compass", "GPS", "Altimeter", "Level", "Flashlight", "Saved Places")

@Composable
private fun BoxWithConstraintsScope.outdoorContent(
    selected: MutableIntState,
    about: MutableState<Boolean>,
    engine: OutdoorEngine,
    requestLocation: () -> Unit,
    locationSettings: () -> Unit,
    appSettings: () -> Unit,
    trueNorth: MutableState<Boolean>,
    toggleTorch: () -> Unit,
    help: MutableState<Boolean>,
) {
    // 720.dp is the width at which the rail and the side-by-side instrument/details layout replace
    // the bottom buttons and single column.
    val wide = maxWidth >= 720.dp
    // Under 480.dp of height the brand and tool name share one row, with the name at 24.sp instead
    // of 28.sp, to save vertical space.
    val compact = maxHeight < 480.dp
    // The page scroll starts over whenever another tool is selected.
    val pageScroll = key(selected.intValue) { rememberScrollState() }
    Row(Modifier.fillMaxSize()) {
        if (wide) {
            // The rail scrolls on its own so all six items stay reachable when the screen is wide
            // but short.
            NavigationRail(
                Modifier
                    .width(88.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                containerColor = background,
            ) { railItems(selected) }
        }
        // weight(1f) gives this column all the width the rail leaves, or the full width when there
        // is no rail.
        Column(Modifier.weight(1f)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (compact) {
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("NORTHPEAK LABS", color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(tools[selected.intValue], fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("NORTHPEAK LABS", color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(tools[selected.intValue], fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    Text("OUTDOOR TOOLS", color = muted, fontSize = 11.sp)
                    TextButton({ about.value = !about.value }) { Text("ABOUT") }
                }
            }
            // The content takes the height left after the header row and, on narrow screens, the
            // bottom buttons, so those two stay fixed while this part scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(pageScroll)
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Index 5 is "Saved Places" in tools; it has no instrument or details pair, so it
                // always takes the single-column branch even on wide screens.
                if (wide && selected.intValue != 5) {
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                        // The instrument column is weighted 1.15 against 1 for details, giving it
                        // about 53% of the shared width.
                        Column(Modifier.weight(1.15f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            Instrument(selected.intValue, engine, trueNorth.value, { trueNorth.value = it }, { help.value = !help.value }, toggleTorch)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            Details(selected.intValue, engine, requestLocation, locationSettings, appSettings)
                        }
                    }
                } else {
                    // Places is laid out straight into the scrolling column, so its own rows and
                    // cards stack with the 16.dp spacing used for every tool.
                    if (selected.intValue == 5) Places(engine, requestLocation, locationSettings, appSettings)
                    else {
                        Instrument(selected.intValue, engine, trueNorth.value, { trueNorth.value = it }, { help.value = !help.value }, toggleTorch)
                        Details(selected.intValue, engine, requestLocation, locationSettings, appSettings)
                    }
                }
                Text("NORTHPEAK OUTDOOR TOOLS  •  ON-DEVICE ONLY", color = muted, fontSize = 10.sp, letterSpacing = 1.sp, modifier = Modifier.padding(vertical = 12.dp))
            }
            // Without this grid, narrow screens would have no way to switch tools, since the rail
            // is drawn only when wide.
            if (!wide) {
                // Two rows of tool buttons take the place of the navigation rail on narrow screens.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(background)
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                ) {
                    // The bottom grid is 2 rows of 3, covering indices 0..5; this matches the six
                    // entries in tools, so adding a tool needs both the grid size and this list
                    // changed together.
                    for (row in 0..1) {
                        Row(Modifier.fillMaxWidth()) {
                            for (column in 0..2) {
                                // Row-major index, e.g. row 1, column 2 gives 1 * 3 + 2 = 5, the
                                // "Saved Places" button.
                                val index = row * 3 + column
                                TextButton(
                                    onClick = { selected.intValue = index },
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(2.dp)
                                        .heightIn(min = 48.dp),
                                    shape = RoundedCornerShape(16.dp),
                                    colors = ButtonDefaults.textButtonColors(
                                        containerColor = if (selected.intValue == index) soft else background,
                                        contentColor = if (selected.intValue == index) accent else muted,
                                    ),
                                ) { Text(tools[index], fontSize = 12.sp) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.railItems(selected: MutableIntState) {
    tools.forEachIndexed { index, name ->
        NavigationRailItem(
            selected = selected.intValue == index,
            onClick = { selected.intValue = index },
            icon = { Text("•") },
            label = { Text(name, fontSize = 11.sp) },
            colors = NavigationRailItemDefaults.colors(selectedIconColor = accent, selectedTextColor = accent, indicatorColor = panel),
        )
    }
}

@Composable
private fun Instrument(
    index: Int,
    engine: OutdoorEngine,
    trueNorth: Boolean,
    onTrueNorthChange: (Boolean) -> Unit,
    onHelpClick: () -> Unit,
    onToggleTorch: () -> Unit,
) {
    // The 380.dp minimum height gives the weighted children (compass, level) room to lay out even
    // inside the unbounded scrolling column.
    Column(Modifier.fillMaxWidth().heightIn(min = 380.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Until the heading flow emits, a default OutdoorState supplies the heading, so the
        // compass draws from its default value.
        val heading = engine.heading.collectAsState(OutdoorState()).value.headingDegrees
        // Indices follow the order of tools; index 5 has no branch here and draws only the empty
        // column.
        when (index) {
            0 -> {
                Compass(heading, engine.deviceTiltRadians(), trueNorth, onTrueNorthChange, onHelpClick, Modifier.fillMaxWidth().weight(1f))
                Row(
                    Modifier.fillMaxWidth().padding(top = 18.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) { Metric("HEADING", heading.degreesText(), wide = true) }
            }
            1 -> GpsPanel(engine)
            2 -> AltimeterPanel(engine)
            3 -> LevelPanel(
                engine.pitchRadians.collectAsState(0f).value,
                engine.rollRadians.collectAsState(0f).value,
                Modifier.weight(1f),
            )
            4 -> Flashlight(engine.torchOn.collectAsState(false).value, onToggleTorch, !engine.hasFlash, Modifier.fillMaxWidth().fillMaxHeight())
        }
    }
}

@Composable
private fun Details(
    index: Int,
    engine: OutdoorEngine,
    requestLocation: () -> Unit,
    locationSettings: () -> Unit,
    appSettings: () -> Unit,
) {
    val locations = engine.locations.collectAsState(emptyList()).value
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = panel)) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            when (index) {
                // Compass and GPS share the same details card: fix status plus the save row.
                0, 1 -> {
                    GpsStatus(engine.locationState.collectAsState(LocationFetchState.Idle).value, requestLocation, locationSettings, appSettings)
                    SaveRow(locations, engine, engine.tracking.collectAsState(false).value, requestLocation, locationSettings, appSettings)
                }
                2 -> Metric("ALTITUDE", engine.displayAltitude().altitudeFull().altitudeStack())
                3 -> Metric("PITCH / ROLL", engine.tiltText())
                4 -> {
                    Metric("FLASHLIGHT", if (engine.hasFlash) "TORCH READY" else "NOT AVAILABLE")
                    Text("Tap the torch control to toggle the rear camera flash. Use it only when it is safe to add light to your surroundings.", color = muted, fontSize = 14.sp)
                }
            }
        }
    }
}

@Composable
private fun Places(engine: OutdoorEngine, requestLocation: () -> Unit, locationSettings: () -> Unit, appSettings: () -> Unit) {
    // Both label and error live only in this composable, so they reset when the user leaves Saved
    // Places and comes back.
    var label by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val locations = engine.locations.collectAsState(emptyList()).value
    Text("Save the coordinates for a location you may want to return to. Data remains stored only on this device.", color = muted)
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            // Editing the label clears any earlier error at once.
            TextFieldT(label, { label = it; error = null }, "Label (e.g. Trailhead)")
            error?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 12.sp) }
        }
        // The field is cleared only when the label has text and engine.save reports success; a
        // blank label short-circuits before save is called, and either failure shows the same
        // hint.
        TextButton({ if (label.isNotBlank() && engine.save(label)) label = "" else error = "Fetch a fresh position and enter a label." }) { Text("SAVE\nCURRENT", color = accent, fontSize = 11.sp) }
    }
    HorizontalDivider(color = panelAlt)
    SaveRow(locations, engine, engine.tracking.collectAsState(false).value, requestLocation, locationSettings, appSettings)
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = panel)) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            if (locations.isEmpty()) Text("No saved places. Distance from your current position appears here after you fetch GPS.", color = muted)
            else locations.take(50).forEach { place ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(panelAlt, androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(place.label, fontWeight = FontWeight.Bold)
                        // A non-blank copied value is shown in place of the formatted coordinates;
                        // the pair is built only when copied is blank.
                        Text(place.copied.ifBlank { "${place.latitude.coordinateText(true)}, ${place.longitude.coordinateText(false)}" }, color = muted, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                    TextButton({ engine.copy(place) }) { Text("COPY") }
                    TextButton({ engine.delete(place.id) }) { Text("✕") }
                }
            }
        }
    }
}
/**
 * roundToInt rounds halves up, e.g. 359.5 becomes "360°"; a NaN heading throws instead of
 * producing text.
 */
private fun Double.degreesText() = "${roundToInt()}°"
