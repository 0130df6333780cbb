package com.daldevel.outdoortools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val tools = listOf("Compass", "GPS", "Altimeter", "Level", "Flashlight", "Saved Places")
/**
 * Kept in the same order and length as tools, because railItems reads symbols[i] for each tool
 * index; adding a tool without a symbol throws IndexOutOfBounds.
 */
private val symbols = listOf("◈", "◎", "△", "⊕", "☀", "⚑")

@Composable
private fun ColumnScope.railItems(selected: MutableIntState) {
    Text("AIL", modifier = Modifier.padding(vertical = 20.dp), color = accent, fontWeight = FontWeight.Black)
    // The list index doubles as the tab id, so reordering tools changes which screen each stored
    // selection points to.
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

private fun closeAbout(about: MutableState<Boolean>) {
    setAbout(about, false)
}

private fun openHelp(help: MutableState<Boolean>) {
    setHelp(help, true)
}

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
private fun AboutButton(about: MutableState<Boolean>) {
    // Pressing this clears the about flag, so it dismisses the about view rather than opening it.
    TextButton({ setAbout(about, false) }) { aboutLabel() }
}

@Composable
private fun HelpButton(help: MutableState<Boolean>) {
    // Clears the help flag, dismissing the help view.
    TextButton(onClick = { setHelp(help, false) }) { helpLabel() }
}

@Composable
private fun Tile(title: String, content: @Composable ColumnScope.() -> Unit) { Surface(Modifier.fillMaxWidth(), RoundedCornerShape(24.dp), color = panel) { tileContent(title, content) } }
