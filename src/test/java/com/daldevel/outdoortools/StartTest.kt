/*
 * Checks that every tool button opens a screen showing its own title, once with the default screen
 * and once on an 800 × 600 dp one. tools and titles are paired by index, so both lists must keep
 * the same order and length.
 */
package com.daldevel.outdoortools

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private val tools = listOf("Compass", "GPS", "Altimeter", "Level", "Flashlight", "Saved Places")
private val titles = listOf("Live compass", "Satellite positioning", "Elevation", "Surface level", "LED torch", "Mark this spot")

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun eachToolShowsItsTitle() = tools.forEachIndexed { i, tool ->
        rule.onNode(hasText(tool) and hasClickAction()).performClick()
        rule.onNodeWithText(titles[i]).assertExists()
    }

    @Test
    fun narrowScreenSwitchesToolsWithTheButtonGrid() {
        rule.onNodeWithText("OUTDOOR TOOLS").assertIsDisplayed()
        // This text is expected only in the wide layout, so its absence confirms the narrow one.
        rule.onNodeWithText("AIL").assertDoesNotExist()
        eachToolShowsItsTitle()
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun wideScreenSwitchesToolsWithTheRail() {
        rule.onNodeWithText("AIL").assertIsDisplayed()
        eachToolShowsItsTitle()
    }
}
