package com.daldevel.outdoortools

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * Both lists are read by the same index, so an entry added to one needs a matching entry at the
 * same position in the other.
 */
private val tools = listOf("Compass", "GPS", "Altimeter", "Level", "Flashlight", "Saved Places")
private val symbols = listOf("◈", "◎", "△", "⊕", "☀", "⚑")
// Formats with the given number of decimals, or an em dash when there is no value.
private fun fmt(d: Double?, digits: Int = 1) = d?.let { String.format(Locale.US, "%.${digits}f", it) } ?: "—"

@Composable
fun OutdoorApp(e: OutdoorEngine, requestLocation: () -> Unit, locationSettings: () -> Unit, toggleTorch: () -> Unit, appSettings: () -> Unit) {
    // The index into tools and the north choice use rememberSaveable, so they survive rotation and
    // process recreation.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    var trueNorth by rememberSaveable { mutableStateOf(false) }
    // The dialog flags use plain remember, so open dialogs close after the activity is recreated.
    var showAbout by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Opening a link throws when no app handles ACTION_VIEW, so that case shows a short toast
    // instead of crashing; the lambda is rebuilt only when the context changes.
    val openDaldevel = remember(context) { { try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.outdoor-maker.example"))) } catch (_: ActivityNotFoundException) { Toast.makeText(context, "No browser available.", Toast.LENGTH_SHORT).show() } } }
    val dismissAbout = remember { { dismissAbout(showAbout) { showAbout = it } } }
    val dismissHelp = remember { { dismissHelp(showHelp) { showHelp = it } } }
    Surface(Modifier.fillMaxSize(), color = background) {
        // Safe drawing padding keeps content clear of system bars, cutouts and the keyboard.
        BoxWithConstraints(Modifier.safeDrawingPadding()) {
            OutdoorAppContent(selected = selected, showAbout = showAbout, showSelection = { selected = it }, openAboutDialog = { showAbout = true }, engine = e, requestLocation = requestLocation, locationSettings = locationSettings, appSettings = appSettings, trueNorth = trueNorth, setTrueNorth = { trueNorth = it }, toggleTorch = toggleTorch, openHelpDialog = { showHelp = true })
        } }
    if (showAbout) AlertDialog(onDismissRequest = dismissAbout, confirmButton = { AboutConfirmButton(openDaldevel) }, dismissButton = { AboutDismissButton(showAbout) { showAbout = it } }, title = { aboutTitle() }, text = { aboutText() })
    if (showHelp) AlertDialog(onDismissRequest = dismissHelp, confirmButton = { HelpConfirmButton(showHelp) { showHelp = it } }, title = { helpTitle() }, text = { helpText() })
}
