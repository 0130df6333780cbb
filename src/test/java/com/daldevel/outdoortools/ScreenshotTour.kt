/*
 * Taps each of the six tool buttons in turn, waits for the UI to settle and writes a PNG of the
 * whole root to target/screenshots, numbered in tap order, e.g. 6-Saved-Places.png. Native
 * graphics mode lets Robolectric draw real pixels for captureToImage, and the xhdpi qualifier
 * doubles the density, so each image is 822 × 1782 pixels.
 */
package com.daldevel.outdoortools

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Opens the app as a user would and saves each tool's screen: mvn test -Dtest=ScreenshotTour */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ScreenshotTour {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tour() {
        // mkdirs creates any missing parents and does nothing when the folder exists.
        val folder = File("target/screenshots").apply { mkdirs() }
        listOf("Compass", "GPS", "Altimeter", "Level", "Flashlight", "Saved Places").forEachIndexed { i, tool ->
            rule.onNode(hasText(tool) and hasClickAction()).performClick()
            rule.waitForIdle()
            val file = File(folder, "${i + 1}-${tool.replace(' ', '-')}.png")
            // The lossless PNG encoder ignores the quality of 100; use closes the stream even when
            // compressing fails.
            file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${file.absolutePath}")
        }
    }
}
