/*
 * Runs the whole MainActivity under Robolectric on a 411 × 891 dp screen and checks the text each
 * tool shows for two hardware setups. In each class the Device rule, order 0, registers sensors
 * before the compose rule, order 1, launches the activity, so the first hardware lookup already
 * sees them. The first class registers nothing; the second registers only an accelerometer and a
 * magnetometer, feeds them events through send and reads results back with row, open and button.
 */
package com.daldevel.outdoortools

import android.hardware.Sensor
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A phone without compass, gravity, barometer or flash: each tool says what it lacks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BareDeviceTest {
    /**
     * No sensor types, and flash left at its false default.
     */
    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachToolSaysWhatTheDeviceLacks() {
        rule.onNodeWithText("Compass sensor unavailable").assertExists()
        rule.row("Accuracy", "Unavailable")
        rule.row("Magnetic heading", "Unavailable")
        rule.row("True north provider", "Unavailable")
        rule.row("Barometer", "Unavailable")
        rule.open("Altimeter")
        rule.onNodeWithText("Barometer not available on this device.").assertExists()
        rule.open("Level")
        rule.onNodeWithText("Gravity sensor unavailable").assertExists()
        rule.open("Flashlight")
        rule.onNodeWithText("No LED flash on this device").assertExists()
        // The light button is still found by its text but must be disabled when no camera reports
        // a flash.
        rule.button("Turn light on").assertIsNotEnabled()
    }
}

/** Without a rotation vector the compass comes from the accelerometer and magnetometer, which also drive the level. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FallbackCompassTest {
    /**
     * Only the fallback pair: no rotation vector, gravity, barometer or flash.
     */
    @get:Rule(order = 0) val device = Device(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun accelerometerAndMagnetometerGiveHeadingAndLevel() {
        send(rule.activity, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        // Gravity alone gives no heading while the magnetometer has no reading yet.
        rule.onNodeWithText("NO READING").assertExists()
        // With gravity along +z the phone lies flat; the field's horizontal part (-20, 0) points
        // to the device's left, so north is to the left and the top edge faces 90°, east.
        send(rule.activity, Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f)
        rule.onNodeWithText("90°").assertExists()
        rule.onNodeWithText("E").assertExists()
        // Horizontal part (0, 20) lies along the top edge, so the top points north: 0°.
        send(rule.activity, Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f)
        rule.onNodeWithText("0°").assertExists()
        rule.open("Level")
        // 9.81 · (sin 30°, 0, cos 30°), a 30° tilt about the long axis, read as 30.0° roll.
        send(rule.activity, Sensor.TYPE_ACCELEROMETER, 4.905f, 0f, 8.496f)
        rule.row("Roll", "30.0°")
    }
}
