/*
 * Builds the whole Compose interface of the outdoor tools app and hosts it in an activity.
 * MainActivity creates one OutdoorEngine in onCreate, starts it in onResume and stops it in
 * onPause. It passes the engine and four callbacks (location permission, location settings, torch
 * toggle, app settings) into OutdoorApp. OutdoorApp holds the selected tab, the true-north choice
 * and the about and help dialog flags. It hands them to outdoorContent, which picks a navigation
 * rail or a bottom button grid from the available width and routes the tab index to Instrument,
 * Details or Places, where small Tile, Metric and BigValue helpers render engine values.
 */
package com.daldevel.outdoortools

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sin

/**
 * Tab names, indexed by the selected tab. Instrument handles indexes 0 to 4, outdoorContent treats
 * index 5 as Saved Places, and the bottom grid builds indexes 0 to 5 as row * 3 + column, so this
 * list needs six entries in this order.
 */
private val tools = listOf("Compass", "GPS", "Altimeter", "Level", "Flashlight", "Saved Places")
/**
 * Rail icons, read with the same index as tools in railItems, so both lists must stay the same
 * length and order.
 */
private val symbols = listOf("◈", "◎", "△", "⊕", "☀", "⚑")
// Formats with the given number of decimals, or an em dash when there is no value.
private fun fmt(d: Double?, digits: Int = 1) = d?.let { String.format(Locale.US, "%.${digits}f", it) } ?: "—"

// Dark, warm palette; the accent marks what to read, such as the dial's orange marker.
val background = Color(0xFF15110D)
val panel = Color(0xFF221B14)
val panelAlt = Color(0xFF2E251C)
/**
 * Used for inactive button backgrounds, the selected bottom-grid button and the level rings.
 */
val soft = Color(0xFF554638)
/**
 * Secondary text colour, also used for the level cross lines.
 */
val muted = Color(0xFFB9A896)
val ink = Color(0xFFF6EEE4)
val accent = Color(0xFFFF8A3D)
val warning = Color(0xFFE7A64C)

@Composable
fun OutdoorApp(e: OutdoorEngine, requestLocation: () -> Unit, locationSettings: () -> Unit, toggleTorch: () -> Unit, appSettings: () -> Unit) {
    // rememberSaveable keeps the chosen tab and the north reference across rotation and process
    // recreation. The two dialog flags below use plain remember, so an open dialog closes on a
    // configuration change.
    val selected = rememberSaveable { mutableIntStateOf(0) }
    val trueNorth = rememberSaveable { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The handler is remembered per context so dialog buttons get a stable lambda. If no app can
    // handle the view intent, startActivity throws ActivityNotFoundException, and a toast is shown
    // instead of crashing.
    val openDaldevel = remember(context) { { try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.outdoor-maker.example"))) } catch (_: ActivityNotFoundException) { Toast.makeText(context, "No browser available.", Toast.LENGTH_SHORT).show() } } }
    // The lambdas are remembered once, so onDismissRequest receives the same instance on each
    // recomposition.
    val dismissAbout = remember { { closeAbout(showAbout) } }
    val dismissHelp = remember { { closeHelp(showHelp) } }
    Surface(Modifier.fillMaxSize(), color = background) {
        // safeDrawingPadding keeps content clear of system bars and cutouts. BoxWithConstraints
        // supplies the maxWidth and maxHeight that outdoorContent reads to choose its layout.
        BoxWithConstraints(Modifier.safeDrawingPadding()) {
            outdoorContent(selected, showAbout, e, requestLocation, locationSettings, appSettings, trueNorth, toggleTorch, showHelp)
        } }
    // The dialogs sit outside the Surface and appear whenever their flag is true. Back or an
    // outside tap calls onDismissRequest, which clears the flag.
    if (showAbout.value) AlertDialog(onDismissRequest = dismissAbout, confirmButton = { OpenWebsiteButton(openDaldevel) }, dismissButton = { CloseAboutButton(showAbout) }, title = { aboutTitle() }, text = { aboutText() })
    if (showHelp.value) AlertDialog(onDismissRequest = dismissHelp, confirmButton = { CloseHelpButton(showHelp) }, title = { helpTitle() }, text = { helpText() })
}

/**
 * Owns the engine's lifecycle and the Android-side actions the UI cannot perform itself:
 * permission requests, torch permission checks and settings screens.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent. The permission callbacks dereference it, and they
     * can fire only after the UI built on it has launched a request.
     */
    private lateinit var engine: OutdoorEngine
    /**
     * registerForActivityResult has to run before the activity starts, which is why both launchers
     * are property initializers. The location result is not inspected; refreshLocation runs
     * whether or not anything was granted.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { engine.refreshLocation() }
    /**
     * On grant, the pending torch toggle is carried out. On denial, the engine is told so it can
     * report it.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) engine.changeTorch(!engine.torch) else engine.cameraPermissionDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The engine is created once per activity instance and handed to every composable through
        // OutdoorApp.
        engine = OutdoorEngine(this)
        setContent {
            MaterialTheme(darkColorScheme(primary = accent, background = background, surface = panel)) {
                OutdoorApp(engine, ::requestLocation, ::locationSettings, ::toggleTorch, ::appSettings)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // start and stop are paired with resume and pause, so whatever the engine starts runs only
        // while the activity is in the foreground.
        engine.start()
    }

    override fun onPause() {
        // Stops the engine before calling super, the mirror image of onResume, which calls super
        // first.
        engine.stop()
        super.onPause()
    }

    private fun requestLocation() {
        // Sets the flag before the system dialog appears, so the engine can tell a request was
        // made.
        engine.requestedPermission = true
        // Asks for fine and coarse location together. The user may grant coarse alone, and the
        // callback then still calls refreshLocation.
        locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    private fun toggleTorch() {
        // With camera permission already held, the torch toggles at once. Otherwise the request is
        // launched and the cameraPermission callback does the toggle.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) engine.changeTorch(!engine.torch)
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun locationSettings() = startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

    /**
     * The package URI points the app details screen at this app, where permissions can be changed.
     */
    private fun appSettings() = startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
}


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
    // A 720 dp width switches to the rail plus two columns. For example, a 411 dp portrait phone
    // gets the bottom grid, and a 1280 dp landscape tablet gets the rail.
    val wide = maxWidth >= 720.dp
    // Heights under 480 dp, such as a phone in landscape, put the header title on one line to save
    // vertical space.
    val compact = maxHeight < 480.dp
    // The page scroll starts over whenever another tool is selected.
    val pageScroll = key(selected.intValue) { rememberScrollState() }
    Row(Modifier.fillMaxSize()) {
        if (wide) {
            // The rail scrolls on its own, so all six items stay reachable when the height is
            // short.
            NavigationRail(
                Modifier
                    .width(88.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                containerColor = background,
            ) { railItems(selected) }
        }
        // weight(1f) gives this column all width left after the optional 88 dp rail.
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
                    // Toggles the about flag, which OutdoorApp reads to show its dialog.
                    TextButton({ about.value = !about.value }) { Text("ABOUT") }
                }
            }
            // This weighted, scrolling column fills the space between the header and the bottom
            // grid, so the grid stays visible while the page scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(pageScroll)
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Wide screens show the instrument and its details side by side, with the
                // instrument slightly wider (1.15 to 1). Saved Places always stays in one column.
                if (wide && selected.intValue != 5) {
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1.15f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            Instrument(selected.intValue, engine, trueNorth.value, { trueNorth.value = it }, { help.value = !help.value }, toggleTorch)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            Details(selected.intValue, engine, requestLocation, locationSettings, appSettings)
                        }
                    }
                } else {
                    // Index 5 has its own page; every other index shows the instrument followed by
                    // its details.
                    if (selected.intValue == 5) Places(engine, requestLocation, locationSettings, appSettings)
                    else {
                        Instrument(selected.intValue, engine, trueNorth.value, { trueNorth.value = it }, { help.value = !help.value }, toggleTorch)
                        Details(selected.intValue, engine, requestLocation, locationSettings, appSettings)
                    }
                }
                Text("NORTHPEAK OUTDOOR TOOLS  •  ON-DEVICE ONLY", color = muted, fontSize = 10.sp, letterSpacing = 1.sp, modifier = Modifier.padding(vertical = 12.dp))
            }
            if (!wide) {
                // Two rows of tool buttons take the place of the navigation rail on narrow screens.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(background)
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                ) {
                    // Builds a 2 by 3 grid. For example, row 1 and column 2 give index 5, Saved
                    // Places.
                    for (row in 0..1) {
                        Row(Modifier.fillMaxWidth()) {
                            for (column in 0..2) {
                                val index = row * 3 + column
                                // The selected button gets the soft background and accent text;
                                // the others blend into the page background.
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
    // Heading label at the top of the rail, above the tool items.
    Text("AIL", modifier = Modifier.padding(vertical = 20.dp), color = accent, fontWeight = FontWeight.Black)
    // Each rail item writes its index into the same state the bottom grid uses, so both
    // navigations stay in sync.
    tools.forEachIndexed { i, s ->
        NavigationRailItem(selected = selectedTab(selected) == i, onClick = { setSelectedTab(selected, i) }, icon = { Text(symbols[i]) }, label = { Text(s, fontSize = 10.sp, maxLines = 2) })
    }
}

@Composable
private fun RowScope.toolLabel(i: Int) {
    Text(tools[i], fontSize = 11.sp, maxLines = 1)
}

private fun selectTab(i: Int, selected: MutableIntState) {
    setSelectedTab(selected, i)
}

private fun openAbout(about: MutableState<Boolean>) {
    setAbout(about, true)
}

/**
 * Used as the about dialog's onDismissRequest.
 */
private fun closeAbout(about: MutableState<Boolean>) {
    setAbout(about, false)
}

private fun openHelp(help: MutableState<Boolean>) {
    setHelp(help, true)
}

/**
 * Used as the help dialog's onDismissRequest.
 */
private fun closeHelp(help: MutableState<Boolean>) {
    setHelp(help, false)
}

private fun onTrueNorthChange(trueNorth: MutableState<Boolean>, it: Boolean) {
    setTrueNorth(trueNorth, it)
}

@Composable
private fun OpenWebsiteButton(openWebsite: () -> Unit) {
    TextButton(openWebsite) { openWebsiteLabel() }
}

@Composable
private fun CloseAboutButton(about: MutableState<Boolean>) {
    // Pressing this clears the about flag, dismissing the about view.
    TextButton({ setAbout(about, false) }) { closeLabel() }
}

@Composable
private fun CloseHelpButton(help: MutableState<Boolean>) {
    TextButton(onClick = { setHelp(help, false) }) { doneLabel() }
}

/**
 * Every card in the app goes through here: a full-width panel with 24 dp rounded corners that lays
 * out the title and content via tileContent.
 */
@Composable
private fun Tile(title: String, content: @Composable ColumnScope.() -> Unit) { Surface(Modifier.fillMaxWidth(), RoundedCornerShape(24.dp), color = panel) { tileContent(title, content) } }

/**
 * The 1 to 1.3 weights give the value more room than the label and line the values up in a column
 * across consecutive rows.
 */
@Composable private fun Metric(label: String,value:String){Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Text(label,Modifier.weight(1f),color=muted,fontSize=13.sp);Text(value,Modifier.weight(1.3f),fontSize=17.sp,fontWeight=FontWeight.Medium)}}
/**
 * Emits two Texts straight into the caller's layout with no container of its own, so the caller's
 * Column stacks the value above its caption.
 */
@Composable private fun BigValue(value:String, caption:String){Text(value,color=accent,fontSize=48.sp,fontWeight=FontWeight.Light);Text(caption,color=muted,fontSize=13.sp)}

/**
 * Routes tab indexes 0 to 4 to their tiles. Any other index, including 5, which outdoorContent
 * handles, draws nothing here.
 */
@Composable private fun Instrument(tab:Int,e:OutdoorEngine,trueNorth:Boolean,setNorth:(Boolean)->Unit,calibrate:()->Unit,toggleTorch:()->Unit){
    when(tab){
        0->{
            // Reads the screen height rather than the local constraints, using the same 480 dp
            // threshold as outdoorContent's compact header.
            val compact = LocalConfiguration.current.screenHeightDp < 480
            // True north needs both a heading and a known declination; otherwise there is no value.
            val h = e.heading(trueNorth)
            // The target bearing survives rotation. setNorthAt clears it whenever the north
            // reference changes.
            val target = rememberSaveable{mutableStateOf<Double?>(null)}
            // Tile's content lambda runs in a ColumnScope, and passing that scope along lets the
            // helpers call ColumnScope extensions such as InstrumentTile.
            Tile("Live compass"){compassContent(compact,h,e,trueNorth,calibrate,target,setNorth,this)}
            Tile("Bearing tools"){bearingTools(h,target,this)}
        }
        1->Tile("Satellite positioning"){satelliteContent(e,this)}
        2->Tile("Elevation"){altitudeContent(e,this)}
        3->Tile("Surface level"){levelContent(e,this)}
        4->Tile("LED torch"){torchContent(e,toggleTorch,this)}
    }
}


// Instrument tile content: heading readout, compass dial, true or magnetic north choice and calibrate control.
// In the short layout the dial and readout sit side by side; otherwise the dial is shown above the readout.
@Composable
internal fun ColumnScope.InstrumentTile(
    short: Boolean,
    h: Double?,
    e: OutdoorEngine,
    trueNorth: Boolean,
    calibrate: () -> Unit,
    target: MutableState<Double?>,
    setNorth: (Int) -> Unit,
) {
    // The header shows the reference in use and a live or waiting mark that depends only on
    // whether a heading exists.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            text = if (trueNorth) "TRUE NORTH" else "MAGNETIC NORTH",
            color = accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        Text(
            text = if (h != null) "\u25cf  LIVE" else "\u25cb  WAITING",
            color = muted,
            fontSize = 11.sp,
        )
    }
    // In the short layout, the dial is given a preferred 160 dp instead of the default.
    if (short) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1.1f)) {
                CompassDial(h, 160.dp)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rounds the heading to a whole degree before NavigationMath.normalize is applied,
                // so any wrapping acts on the rounded number. A null heading shows an em dash.
                Text(
                    text = h?.let { NavigationMath.normalize(round(it)).fmt(0) + "\u00b0" } ?: "\u2014",
                    color = ink,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = h?.let { NavigationMath.cardinal(it) } ?: "NO READING",
                    color = accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (trueNorth) "True bearing" else "Magnetic bearing",
                    color = muted,
                    fontSize = 11.sp,
                )
            }
        }
    } else {
        // Full layout: the dial sits at its default preferred size above the numeric readout.
        CompassDial(h)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = h?.let { NavigationMath.normalize(round(it)).fmt(0) + "\u00b0" } ?: "\u2014",
                color = ink,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
            )
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = h?.let { NavigationMath.cardinal(it) } ?: "NO READING",
                    color = accent,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (trueNorth) "True bearing" else "Magnetic bearing",
                    color = muted,
                    fontSize = 11.sp,
                )
            }
        }
        Text(
            text = "Read direction at the orange marker",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = muted,
            fontSize = 12.sp,
        )
    }
    // Index 0 is Magnetic and index 1 is True north. A button counts as selected when trueNorth
    // matches index == 1.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Magnetic", "True north").forEachIndexed { index, label ->
            val selected = trueNorth == (index == 1)
            // setNorthAt switches the reference and also drops any stored target bearing.
            Button(
                onClick = { setNorthAt(setNorth, index, target) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) accent else soft,
                    contentColor = if (selected) Color.White else muted,
                ),
            ) {
                buttonLabel(label)
            }
        }
        // In the short layout, the calibrate control shares this row. In the full layout, it gets
        // its own centred button below.
        if (short) {
            TextButton(
                onClick = calibrate,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            ) {
                calibrateLabel()
            }
        }
    }
    // A missing compass sensor takes precedence. The declination notice appears only when a
    // compass exists, true north is chosen and no declination is known.
    if (!e.hasCompass) {
        Text("Compass sensor unavailable", color = MaterialTheme.colorScheme.error)
    } else if (trueNorth && e.declination == null) {
        Text("True north needs a fresh GPS fix.", color = muted)
    }
    if (!short) {
        TextButton(
            onClick = calibrate,
            modifier = Modifier.align(Alignment.CenterHorizontally).heightIn(min = 48.dp),
        ) {
            calibrateLabelFull()
        }
    }
}

/**
 * A target captured under one north reference would be compared against headings in the other, so
 * switching clears it. The north change is applied first, then the target is reset.
 */
internal fun setNorthAt(setNorth: (Int) -> Unit, index: Int, target: MutableState<Double?>) {
    setNorth(index)
    target.value = null
}

@Composable
fun RowScope.buttonLabel(label: String) {
    Text(text = label, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
}

@Composable
fun calibrateLabel() {
    Icon(
        imageVector = Icons.Default.Compress,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(text = "Calibrate", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun calibrateLabelFull() {
    Icon(
        imageVector = Icons.Default.Compress,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(text = "Calibrate compass")
}


/**
 * Shows the engine's accuracy text only when a compass exists. A null declination prints as an em
 * dash followed by a degree sign.
 */
@Composable private fun accuracyDetails(e: OutdoorEngine) { Metric("Accuracy", if(e.hasCompass) e.accuracy else "Unavailable"); Metric("Declination", "${fmt(e.declination)}°"); Text("Keep the device level and away from metal. Accuracy is reported by Android, not an absolute error estimate.", color=muted, fontSize=13.sp) }
@Composable private fun accountsDetails(appSettings: () -> Unit) { Text("No accounts. No maps. No internet permission. Location and saved places stay on this device.", color=muted); TextButton(onClick=appSettings){Text("Open Android app settings")} }
/**
 * Wraps the GPS status content in its own tile for the Saved Places page.
 */
@Composable private fun LocationTile(e: OutdoorEngine, request: () -> Unit, settings: () -> Unit, appSettings: () -> Unit) { Tile("GPS status") { locationStatusDetails(e, request, settings, appSettings) } }
@Composable private fun ColumnScope.locationStatusDetails(e: OutdoorEngine, request: () -> Unit, settings: () -> Unit, appSettings: () -> Unit) {
    // freshFix is the fix the engine considers current. fix may still hold an older one, which
    // separates the "expired" case from having no fix at all.
    val l=e.freshFix
    // Three cases: a fresh fix shows receiving in the accent colour, a stale fix shows expired,
    // and no fix at all shows the engine's own status text.
    Text(if(l!=null) "Receiving GPS" else if(e.fix!=null) "GPS fix expired — waiting for a new fix" else e.locationStatus, color=if(l!=null) accent else muted)
    // Each value appears only when the Location reports having it. For example, a fix without
    // altitude shows "— m" rather than a zero.
    Metric("Accuracy", "${fmt(l?.takeIf{it.hasAccuracy()}?.accuracy?.toDouble())} m"); Metric("Altitude", "${fmt(l?.takeIf{it.hasAltitude()}?.altitude)} m")
    Metric("Vertical accuracy", "${fmt(l?.takeIf{it.hasVerticalAccuracy()}?.verticalAccuracyMeters?.toDouble())} m"); Metric("Speed", "${fmt(l?.takeIf{it.hasSpeed()}?.speed?.toDouble())} m/s")
    // Seconds since the last fix, never negative
    Metric("Fix age", "${fmt(e.fix?.let{((e.now - it.elapsedRealtimeNanos/1_000_000)/1_000.0).coerceAtLeast(0.0)}, 0)} s")
    // Calls the activity's requestLocation, which launches the location permission request, after
    // which the engine refreshes its location.
    Button(onClick=request, modifier=Modifier.fillMaxWidth().heightIn(min=48.dp), shape= RoundedCornerShape(18.dp)){Text("Use GPS location")}
    Row { TextButton(onClick=settings){Text("Location settings")}; TextButton(onClick=appSettings){Text("App permissions")} }
    Text("Values older than 30 seconds are hidden. GPS elevation can differ from sea-level elevation.", color=muted, fontSize=12.sp)
}

/**
 * Saved Places page: a tile to mark the current spot, the GPS status tile, one tile per saved
 * place and a delete confirmation dialog.
 */
@Composable private fun Places(e: OutdoorEngine, request: () -> Unit, settings: () -> Unit, appSettings: () -> Unit) {
    // The typed name survives rotation; the status message and the pending delete do not.
    val nameState = rememberSaveable { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Holds the place awaiting confirmation. The dialog is shown while it is non-null, and both
    // dialog buttons reset it to null.
    val pendingDelete = remember { mutableStateOf<Place?>(null) }
    Tile("Mark this spot") { markSpotContent(nameState, e, message) }
    LocationTile(e, request, settings, appSettings)
    // With no saved places, a single hint tile stands in for the list.
    if (e.places.isEmpty()) Tile("Your places") { Text("Save a point when GPS is fresh. Creating one needs no internet and no account.", color = muted) }
    // Places are laid out eagerly inside the page's scrolling column, one tile each, titled with
    // the place name.
    e.places.forEach { place -> Tile(place.name) { placeTileContent(place, e, pendingDelete) } }
    pendingDeletePlace(pendingDelete)?.let { place ->
        AlertDialog(onDismissRequest = { dismissPendingDelete(pendingDelete) }, title = { deleteTitle(place) },
            text = { Text("This removes the saved position from this device.") },
            dismissButton = { deleteDismissButton(pendingDelete) },
            confirmButton = { deleteConfirmButton(e, place, message, pendingDelete) })
    }
}


@Composable private fun Places(engine: OutdoorEngine) {
    var name by rememberSaveable { mutableStateOf("") }
    var pendingDelete by rememberSaveable { mutableStateOf<Place?>(null) }
    var message by rememberSaveable { mutableStateOf("") }

    Tile("Save current place", "Uses the latest good GPS fix. One fix is saved; it does not create a tracking timeline.") {
        OutlinedTextField(value = name, onValueChange = { name = it.take(80) }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Place name") })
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
        items(engine.places, key = { it.id }) { place ->
            Tile(place.name, null) {
                Text("${place.lat.fmt(6)}, ${place.lon.fmt(6)}", color = muted)
                val fix = engine.freshFix
                if (fix != null) {
                    val distance = NavigationMath.distance(fix.latitude, fix.longitude, place.lat, place.lon)
                    val trueBearing = NavigationMath.bearing(fix.latitude, fix.longitude, place.lat, place.lon)
                    // Direction relative to the top of the screen, corrected for magnetic declination
                    val relative = engine.heading?.let { heading -> engine.declination?.let { NavigationMath.normalize(trueBearing - heading - it) } }
                    Metric("Straight-line distance", if (distance >= 1000) "${(distance / 1000).fmt(2)} km" else "${distance.fmt(0)} m")
                    if (distance > max(3.0, fix.accuracy.toDouble())) {
                        Metric("True bearing", "${trueBearing.fmt(0)}°")
                        Metric("Clockwise from screen top", relative.fmt(0) + "°")
                    } else Text("Within GPS accuracy of this place", color = accent)
                } else Text("A fresh GPS fix is needed for distance and direction.", color = muted)
                Text("Direct bearing only. Terrain and safe routes are not evaluated.", color = muted, fontSize = 12.sp)
                TextButton(onClick = { pendingDelete = place }) { Text("Delete this place") }
            }
        }
    }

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
    // Created once per composition and reused on every redraw to lay out the four cardinal
    // letters.
    val textMeasurer = rememberTextMeasurer()
    val labelFontFamily = MaterialTheme.typography.bodyMedium.fontFamily
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        compassDialBody(preferredSize, heading, textMeasurer, labelFontFamily)
    }
}

@Composable private fun BoxWithConstraintsScope.compassDialBody(preferredSize: Dp, heading: Double?, textMeasurer: TextMeasurer, labelFontFamily: FontFamily?) {
        // The dial size is the smallest of the preferred size, width minus 24 dp and height minus
        // 24 dp, but never below 180 dp. For example, a 300 dp wide box with the default 292 dp
        // gives 276 dp, and the short layout's 160 dp rises to 180 dp.
        val dial = minOf(preferredSize, maxWidth - 24.dp, maxHeight - 24.dp).coerceAtLeast(180.dp)
        Box(Modifier.size(dial), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize().semantics { contentDescription = "Magnetic compass heading ${heading.fmt(0)} degrees" }) {
                val c = Offset(size.width / 2f, size.height / 2f)
                // The radius is inset 14 px from the edge so the 3 px rim stroke and the tick ends
                // stay inside the canvas.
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
                // A faint translucent disc filling 82 percent of the radius sits behind the ticks
                // and labels.
                drawOval(Color(0x121BCFB4), Offset(c.x - r * .82f, c.y - r * .82f), Size(r * 1.64f, r * 1.64f))
                drawCircle(outline, r, c, style = Stroke(3f))
                // Draws 36 ticks, 10 degrees apart. Subtracting 90 degrees moves the zero tick
                // from canvas right to the top, because canvas angles start at the x axis and grow
                // clockwise with y pointing down.
                repeat(36) { i ->
                    val a = Math.toRadians(i * 10.0 - 90)
                    // Every third tick, that is every 30 degrees, is major: 22 px long, 2 px wide
                    // and in the brighter text colour, against 12 px and 1 px for the others.
                    val major = i % 3 == 0
                    drawLine(if (major) text else outline, Offset(c.x + cos(a).toFloat() * (r - if (major) 22f else 12f), c.y + sin(a).toFloat() * (r - if (major) 22f else 12f)), Offset(c.x + cos(a).toFloat() * r, c.y + sin(a).toFloat() * r), if (major) 2f else 1f)
                }
                // The cardinal letters are fixed, with N always at the top; the dial face never
                // rotates, only the needle does.
                listOf("N" to -90.0, "E" to 0.0, "S" to 90.0, "W" to 180.0).forEach { (label, degrees) ->
                    val a = Math.toRadians(degrees)
                    val layout = textMeasurer.measure(label, TextStyle(cardinalColors.getValue(label), 14.sp, FontWeight.Bold, fontFamily = labelFontFamily))
                    // Centres each letter on its point, 48 px inside the rim, by subtracting half
                    // the measured text width and height.
                    drawText(layout, topLeft = Offset(c.x + cos(a).toFloat() * (r - 48f) - layout.size.width / 2f, c.y + sin(a).toFloat() * (r - 48f) - layout.size.height / 2f))
                }
                if (heading != null) {
                    // The needle points to the heading measured clockwise from the top. For
                    // example, heading 90 gives canvas angle 0, so the red needle points right,
                    // toward E.
                    val needle = Math.toRadians(heading - 90)
                    drawLine(red, c, Offset(c.x + cos(needle).toFloat() * (r - 32f), c.y + sin(needle).toFloat() * (r - 32f)), 6f, StrokeCap.Round)
                    val tail = Math.toRadians(heading + 90)
                    // The teal tail points opposite the needle and is shorter, at 66 percent of
                    // the radius.
                    drawLine(teal, c, Offset(c.x + cos(tail).toFloat() * (r * .66f), c.y + sin(tail).toFloat() * (r * .66f)), 4f, StrokeCap.Round)
                }
                // The hub is drawn last so it covers where the needle and tail meet.
                drawCircle(Color.White, 8f, c)
            }
        }
}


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
        // The outer ring uses 40 percent of the smaller canvas side. The inner ring at a fifth of
        // that radius marks the level zone.
        val radius = size.minDimension * 0.4f
        drawCircle(color = soft, radius = radius, style = Stroke(width = 2.dp.toPx()))
        drawCircle(color = soft, radius = radius * 0.2f, style = Stroke(width = 1.dp.toPx()))
        drawLine(muted, Offset(center.x - radius, center.y), Offset(center.x + radius, center.y), strokeWidth = 1.dp.toPx())
        drawLine(muted, Offset(center.x, center.y - radius), Offset(center.x, center.y + radius), strokeWidth = 1.dp.toPx())
        // The bubble is drawn only when both axes have readings; otherwise just the rings and
        // cross lines show.
        if (roll != null && pitch != null) {
            val bubbleSize = radius * 0.12f
            // Each axis is divided by 15 and clamped to ±1, then scaled to 80 percent of the
            // radius. For example, a roll of 7.5 degrees moves the bubble 0.4 of the radius to the
            // right, and 30 degrees stops at 0.8.
            val x = center.x + (roll / 15).coerceIn(-1.0, 1.0).toFloat() * radius * 0.8f
            // Pitch is subtracted because canvas y grows downward, so a positive pitch moves the
            // bubble up.
            val y = center.y - (pitch / 15).coerceIn(-1.0, 1.0).toFloat() * radius * 0.8f
            drawCircle(color = accent, radius = bubbleSize, center = Offset(x, y))
        }
    }
}

/**
 * Reads the tab index for railItems so the rail can compare it with each item's index.
 */
private fun selectedTab(selected: MutableIntState) = selected.intValue

private fun setSelectedTab(selected: MutableIntState, i: Int) {
    selected.intValue = i
}

/**
 * Shared by the close button, the dismiss lambda and closeAbout, so every path clears the same
 * flag.
 */
private fun setAbout(about: MutableState<Boolean>, open: Boolean) {
    about.value = open
}

/**
 * Shared by the done button and closeHelp.
 */
private fun setHelp(help: MutableState<Boolean>, open: Boolean) {
    help.value = open
}

private fun setTrueNorth(trueNorth: MutableState<Boolean>, on: Boolean) {
    trueNorth.value = on
}

@Composable
private fun openWebsiteLabel() = Text("Website")

@Composable
private fun closeLabel() = Text("Close")

@Composable
private fun doneLabel() = Text("Done")

@Composable
private fun aboutTitle() = Text("Outdoor Tools")

@Composable
private fun aboutText() = Text("Compass, GPS, altimeter, level, flashlight and saved places. Everything is measured and kept on this device; nothing is sent anywhere.")

@Composable
private fun helpTitle() = Text("Calibrate the compass")

/**
 * Body of the help dialog that the calibrate controls open by toggling the help flag.
 */
@Composable
private fun helpText() = Text("Hold the phone away from metal and magnets, then move it slowly in a figure eight, tilting it through every direction, until the accuracy reads High.")

@Composable
private fun tileContent(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun Tile(title: String, subtitle: String?, content: @Composable ColumnScope.() -> Unit) = Tile(title) {
    subtitle?.let { Text(it, color = muted, fontSize = 13.sp) }
    content()
}

@Composable
private fun compassContent(compact: Boolean, h: Double?, e: OutdoorEngine, trueNorth: Boolean, calibrate: () -> Unit, target: MutableState<Double?>, setNorth: (Boolean) -> Unit, scope: ColumnScope) {
    scope.InstrumentTile(compact, h, e, trueNorth, calibrate, target) { index -> setNorth(index == 1) }
    accuracyDetails(e)
}

@Composable
private fun bearingTools(h: Double?, target: MutableState<Double?>, scope: ColumnScope) {
    // Adds 180 degrees and normalizes. For example, a heading of 30 gives 210.
    Metric("Reverse bearing", h?.let { "${NavigationMath.normalize(it + 180).fmt(0)}°" } ?: "—")
    val bearing = target.value
    // The button captures the current heading as the target or clears an existing one. It stays
    // enabled when there is either a heading to capture or a target to clear.
    Button({ target.value = if (bearing == null) h else null }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = h != null || bearing != null) {
        Text(if (bearing == null) "Set target to this bearing" else "Clear target")
    }
    if (bearing != null) {
        // For example, a target of 90 with a heading of 60 gives 90 − 60 + 180 = 210, minus 180 is
        // 30, so "Turn right 30°". Differences under 2 degrees read "On target". Without a
        // heading, no turn line is shown.
        Metric("Target", "${bearing.fmt(0)}°")
        // The shorter way round, from -180 to 180; positive turns clockwise.
        h?.let { NavigationMath.normalize(bearing - it + 180) - 180 }?.let { turn ->
            Text(if (abs(turn) < 2) "On target" else "Turn ${if (turn > 0) "right" else "left"} ${abs(turn).fmt(0)}°", color = accent)
        }
    }
}

@Composable
private fun satelliteContent(e: OutdoorEngine, scope: ColumnScope) {
    // Uses the same fresh, stale or none status logic as the GPS status tile, with the fix age
    // taken from the engine's ageSeconds.
    val l = e.freshFix
    Text(if (l != null) "Receiving GPS" else if (e.fix != null) "GPS fix expired — waiting for a new fix" else e.locationStatus, color = if (l != null) accent else muted)
    // Coordinates are shown to six decimals; with no fresh fix, both show an em dash.
    BigValue(fmt(l?.latitude, 6), "Latitude")
    BigValue(fmt(l?.longitude, 6), "Longitude")
    Metric("Accuracy", "${fmt(l?.takeIf { it.hasAccuracy() }?.accuracy?.toDouble())} m")
    Metric("Altitude", "${fmt(l?.takeIf { it.hasAltitude() }?.altitude)} m")
    Metric("Speed", "${fmt(l?.takeIf { it.hasSpeed() }?.speed?.toDouble())} m/s")
    Metric("Fix age", e.ageSeconds?.let { "$it s" } ?: "—")
}

@Composable
private fun altitudeContent(e: OutdoorEngine, scope: ColumnScope) {
    // Altitude needs a fresh fix that reports altitude. Pressure comes from the engine and shows
    // an em dash when null.
    BigValue("${fmt(e.freshFix?.takeIf { it.hasAltitude() }?.altitude)} m", "GPS altitude")
    BigValue("${fmt(e.pressure?.toDouble())} hPa", "Air pressure")
    if (!e.hasBarometer) Text("Barometer not available on this device.", color = muted)
}

@Composable
private fun levelContent(e: OutdoorEngine, scope: ColumnScope) {
    // The bubble and the two numeric rows read the same roll and pitch values; a missing reading
    // leaves the bubble hidden and the numbers as dashes.
    LevelBubble(e.roll, e.pitch)
    Metric("Roll", "${fmt(e.roll)}°")
    Metric("Pitch", "${fmt(e.pitch)}°")
    if (!e.hasLevel) Text("Gravity sensor unavailable", color = muted)
}

@Composable
private fun torchContent(e: OutdoorEngine, toggleTorch: () -> Unit, scope: ColumnScope) {
    // Shows the torch state the engine reports. The button is disabled when the engine says no
    // torch is available, and pressing it goes through the activity's permission check.
    BigValue(if (e.torch) "ON" else "OFF", "Rear LED")
    Button(toggleTorch, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = e.torchAvailable) {
        Text(if (e.torch) "Turn light off" else "Turn light on")
    }
    Text(e.torchStatus, color = muted)
}

@Composable
private fun markSpotContent(name: MutableState<String>, e: OutdoorEngine, message: MutableState<String>) {
    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Name") })
    Button({
        // save reports success as a Boolean. The name is cleared only on success, so a failed
        // attempt keeps what the user typed.
        val saved = e.save(name.value)
        message.value = if (saved) "Place saved" else "No fresh GPS fix. Use GPS location first."
        if (saved) name.value = ""
    }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Save this spot") }
    if (message.value.isNotEmpty()) Text(message.value, color = accent)
}

@Composable
private fun placeTileContent(place: Place, e: OutdoorEngine, pendingDelete: MutableState<Place?>) {
    // Distance and bearing need a fresh fix. Coordinates always show, to six decimals.
    Text("${place.lat.fmt(6)}, ${place.lon.fmt(6)}", color = muted)
    val fix = e.freshFix
    if (fix != null) {
        // The distance in metres from NavigationMath.distance is turned into display text by
        // NavigationMath.distanceLabel.
        Metric("Distance", NavigationMath.distanceLabel(NavigationMath.distance(fix.latitude, fix.longitude, place.lat, place.lon)))
        Metric("Bearing", "${NavigationMath.bearing(fix.latitude, fix.longitude, place.lat, place.lon).fmt(0)}°")
    } else Text("A fresh GPS fix is needed for distance and bearing.", color = muted)
    // Does not delete; it only marks the place so Places shows the confirmation dialog.
    TextButton({ pendingDelete.value = place }) { Text("Delete") }
}

private fun pendingDeletePlace(pendingDelete: MutableState<Place?>) = pendingDelete.value

private fun dismissPendingDelete(pendingDelete: MutableState<Place?>) {
    pendingDelete.value = null
}

@Composable
private fun deleteTitle(place: Place) = Text("Delete ${place.name}?")

@Composable
private fun deleteDismissButton(pendingDelete: MutableState<Place?>) = TextButton({ dismissPendingDelete(pendingDelete) }) { Text("Cancel") }

@Composable
private fun deleteConfirmButton(e: OutdoorEngine, place: Place, message: MutableState<String>, pendingDelete: MutableState<Place?>) = TextButton({
    message.value = if (e.delete(place.id)) "Place deleted" else "Could not delete place"
    dismissPendingDelete(pendingDelete)
}) { Text("Delete") }
