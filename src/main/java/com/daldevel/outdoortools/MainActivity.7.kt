package com.daldevel.outdoortools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declination is shown even without a compass, since only the accuracy line depends on one.
 */
@Composable private fun accuracyDetails(e: OutdoorEngine) { Metric("Accuracy", if(e.hasCompass) e.accuracy else "Unavailable"); Metric("Declination", "${fmt(e.declination)}°"); Text("Keep the device level and away from metal. Accuracy is reported by Android, not an absolute error estimate.", color=muted, fontSize=13.sp) }
@Composable private fun accountsDetails(appSettings: () -> Unit) { Text("No accounts. No maps. No internet permission. Location and saved places stay on this device.", color=muted); TextButton(onClick=appSettings){Text("Open Android app settings")} }
@Composable private fun LocationTile(e: OutdoorEngine, request: () -> Unit, settings: () -> Unit, appSettings: () -> Unit) { Tile("GPS status") { locationStatusDetails(e, request, settings, appSettings) } }
@Composable private fun ColumnScope.locationStatusDetails(e: OutdoorEngine, request: () -> Unit, settings: () -> Unit, appSettings: () -> Unit) {
    // Every metric below reads from the fresh fix only, so expired readings are blanked rather
    // than shown stale. Fix age is the exception and uses the last fix.
    val l=e.freshFix
    // A stored fix that is no longer fresh is reported as expired. The engine's own status text is
    // shown only when there has never been a fix.
    Text(if(l!=null) "Receiving GPS" else if(e.fix!=null) "GPS fix expired — waiting for a new fix" else e.locationStatus, color=if(l!=null) accent else muted)
    // Each field is read only when the Location reports having it. A missing value goes to fmt as
    // null instead of the platform's default of zero, so an absent altitude never reads as 0 m.
    Metric("Accuracy", "${fmt(l?.takeIf{it.hasAccuracy()}?.accuracy?.toDouble())} m"); Metric("Altitude", "${fmt(l?.takeIf{it.hasAltitude()}?.altitude)} m")
    Metric("Vertical accuracy", "${fmt(l?.takeIf{it.hasVerticalAccuracy()}?.verticalAccuracyMeters?.toDouble())} m"); Metric("Speed", "${fmt(l?.takeIf{it.hasSpeed()}?.speed?.toDouble())} m/s")
    // Seconds since the last fix, never negative
    Metric("Fix age", "${fmt(e.fix?.let{((e.now - it.elapsedRealtimeNanos/1_000_000)/1_000.0).coerceAtLeast(0.0)}, 0)} s")
    Button(onClick=request, modifier=Modifier.fillMaxWidth().heightIn(min=48.dp), shape= RoundedCornerShape(18.dp)){Text("Use GPS location")}
    Row { TextButton(onClick=settings){Text("Location settings")}; TextButton(onClick=appSettings){Text("App permissions")} }
    Text("Values older than 30 seconds are hidden. GPS elevation can differ from sea-level elevation.", color=muted, fontSize=12.sp)
}

@Composable private fun Places(e: OutdoorEngine, request: () -> Unit, settings: () -> Unit, appSettings: () -> Unit) {
    // Only the typed name survives configuration changes. The message and a pending delete use
    // plain remember, so an open confirmation dialog closes on rotation.
    val nameState = rememberSaveable { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val pendingDelete = remember { mutableStateOf<Place?>(null) }
    Tile("Mark this spot") { markSpotContent(nameState, e, message) }
    LocationTile(e, request, settings, appSettings)
    if (e.places.isEmpty()) Tile("Your places") { Text("Save a point when GPS is fresh. Creating one needs no internet and no account.", color = muted) }
    e.places.forEach { place -> Tile(place.name) { placeTileContent(place, e, pendingDelete) } }
    // The dialog exists only while a place is pending. Dismissing clears it, and confirming passes
    // that exact place to the delete step.
    pendingDeletePlace(pendingDelete)?.let { place ->
        AlertDialog(onDismissRequest = { dismissPendingDelete(pendingDelete) }, title = { deleteTitle(place) },
            text = { Text("This removes the saved position from this device.") },
            dismissButton = { deleteDismissButton(pendingDelete) },
            confirmButton = { deleteConfirmButton(e, place, message, pendingDelete) })
    }
}
