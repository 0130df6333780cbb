package com.daldevel.outdoortools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round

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
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            text = if (trueNorth) "TRUE NORTH" else "MAGNETIC NORTH",
            color = accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        // The live marker depends only on whether h is non-null, so a heading of 0.0 still counts
        // as live.
        Text(
            text = if (h != null) "\u25cf  LIVE" else "\u25cb  WAITING",
            color = muted,
            fontSize = 11.sp,
        )
    }
    if (short) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 1.1 to 1 weight gives the dial a little more width than the readout column
            // beside it.
            Box(Modifier.weight(1.1f)) {
                CompassDial(h, 160.dp)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The heading is rounded before it is normalized, so 359.6 shows as 0° rather than
                // 360°; with no heading a dash is shown.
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
        CompassDial(h)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same rounding as the short layout: 359.6 rounds to 360, which normalizes to 0°, and
            // a null heading shows a dash.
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
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Magnetic", "True north").forEachIndexed { index, label ->
            val selected = trueNorth == (index == 1)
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
        // In the short layout, calibrate shares the row with the north buttons as a third
        // equal-weight control; in the tall layout it sits on its own line below.
        if (short) {
            TextButton(
                onClick = calibrate,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            ) {
                calibrateLabel()
            }
        }
    }
    // A missing compass sensor is reported ahead of the true-north hint, and only one of the two
    // messages is ever shown.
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
 * Switching the north reference also clears target, so a stored bearing is not carried over and
 * compared against a heading from the other reference.
 */
internal fun setNorthAt(setNorth: (Int) -> Unit, index: Int, target: MutableState<Double?>) {
    setNorth(index)
    // The clear always runs after setNorth, so anything the callback writes to target is dropped.
    target.value = null
}

/**
 * Declared on RowScope so it can be called only from a row content lambda such as a Button body.
 */
@Composable
fun RowScope.buttonLabel(label: String) {
    Text(text = label, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
}

@Composable
fun calibrateLabel() {
    // The icon has no content description because the text beside it already names the action.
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
