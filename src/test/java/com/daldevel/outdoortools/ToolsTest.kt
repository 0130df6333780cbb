/*
 * Drives each tool on a fully equipped device: rotation vector, magnetometer, accelerometer,
 * gravity, barometer and a flash camera, all registered by the Device rule before the compose rule
 * starts MainActivity. Readings come from the shared helpers send, facing and fix, and time moves
 * with later. Permission dialogs are answered by calling onRequestPermissionsResult directly.
 * Outgoing intents are read from the shadow activity's queue of started activities, and moving the
 * scenario through lifecycle states acts as the user leaving and coming back.
 */
package com.daldevel.outdoortools

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ToolsTest {
    @get:Rule(order = 0) val device = Device(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER,
        Sensor.TYPE_GRAVITY, Sensor.TYPE_PRESSURE, flash = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, because rule.activity only exists once the rule has launched the activity during
     * the test.
     */
    private val activity get() = rule.activity

    /**
     * Grants first, then presses the request button, then delivers the fix, so the screen is
     * listening when it arrives; the default point serves tests where the position does not
     * matter.
     */
    private fun withFix(lat: Double = 47.1, lon: Double = 8.2) {
        grantLocation(activity)
        rule.click("Request location once")
        fix(activity, lat, lon)
    }

    /**
     * Each call takes the next intent off the queue, so two calls see two different launches.
     */
    private fun startedIntent() = shadowOf(activity).nextStartedActivity

    /** The user's answer in Android's permission dialog. */
    private fun answerPermissionRequest(result: Int) = shadowOf(activity).lastRequestedPermission.let {
        // Replays the last request with the same result for every permission in it, as one allow
        // or deny tap would.
        activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { result })
    }

    @Test
    fun compassShowsHeadingCardinalAndAccuracy() {
        facing(activity, 90.0)
        rule.onNodeWithText("90°").assertExists()
        rule.onNodeWithText("E").assertExists()
        // LIVE is only part of a longer status text.
        rule.onNodeWithText("LIVE", substring = true).assertExists()
        facing(activity, 225.0)
        rule.onNodeWithText("225°").assertExists()
        rule.onNodeWithText("SW").assertExists()
        rule.row("Accuracy", "Waiting for sensor")
        // Tells every registered sensor listener that the rotation vector dropped to low accuracy,
        // as the system would.
        shadowOf(sensorManager(activity)).listeners.forEach {
            it.onAccuracyChanged(sensorManager(activity).getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        }
        rule.row("Accuracy", "Low — calibrate compass")
    }

    @Test
    fun trueNorthAddsTheDeclinationOfAFreshFix() {
        facing(activity, 90.0)
        // Asking for true north without a fix leaves the heading empty.
        rule.click("True north")
        rule.onNodeWithText("True north needs a fresh GPS fix.").assertExists()
        rule.onNodeWithText("NO READING").assertExists()
        withFix(61.2, -149.9)
        // 812 m matches the altitude fix() gives, so this field uses the same inputs as the fix.
        val declination = GeomagneticField(61.2f, -149.9f, 812f, System.currentTimeMillis()).declination
        assertTrue(declination > 10)
        rule.onNodeWithText("${(90 + declination).roundToInt()}°").assertExists()
        rule.onNodeWithText("True north needs a fresh GPS fix.").assertDoesNotExist()
        // Several nodes read Magnetic; the first clickable one switches back, and the heading
        // returns to 90°.
        rule.onAllNodes(hasText("Magnetic") and hasClickAction())[0].performScrollTo().performClick()
        rule.onNodeWithText("90°").assertExists()
    }

    @Test
    fun bearingToolsReverseTargetAndTurn() {
        facing(activity, 90.0)
        // The reverse of 90° is 90 + 180 = 270°.
        rule.row("Reverse bearing", "270°")
        rule.click("Set target to this bearing")
        rule.row("Target", "90°")
        rule.onNodeWithText("On target").assertExists()
        facing(activity, 60.0)
        // Target 90 minus heading 60 is +30, a right turn.
        rule.onNodeWithText("Turn right 30°").assertExists()
        facing(activity, 350.0)
        // 90 − 350 = −260; the short way round is +100, to the right.
        rule.onNodeWithText("Turn right 100°").assertExists()
        facing(activity, 200.0)
        // 90 − 200 = −110, a left turn of 110°.
        rule.onNodeWithText("Turn left 110°").assertExists()
        rule.click("Clear target")
        rule.onNodeWithText("Turn left 110°").assertDoesNotExist()
        // Switching the north reference drops a target taken against the other one.
        rule.click("Set target to this bearing")
        rule.click("True north")
        rule.button("Set target to this bearing").assertExists()
    }

    @Test
    fun calibrateOpensAndClosesTheHelp() {
        rule.click("Calibrate compass")
        rule.onNodeWithText("Calibrate the compass").assertExists()
        rule.click("Done")
        rule.onNodeWithText("Calibrate the compass").assertDoesNotExist()
    }

    @Test
    fun gpsAsksForPermissionThenShowsTheFixUntilItExpires() {
        rule.open("GPS")
        rule.onNodeWithText("Precise location permission required. Enable it in Android settings if denied.").assertExists()
        rule.click("Request location once")
        // Precise location must be among the permissions requested.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        grantLocation(activity)
        // Granted before the answer arrives, so any check after the answer finds the permission
        // held.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        rule.onNodeWithText("Waiting for GPS — move outdoors with a clear sky").assertExists()
        fix(activity, 47.1, 8.2)
        rule.onNodeWithText("Receiving GPS").assertExists()
        // Coordinates with six decimals; accuracy, altitude and speed come from fix().
        rule.row("Latitude", "47.100000")
        rule.row("Longitude", "8.200000")
        rule.row("Accuracy", "5.0 m")
        rule.row("Altitude", "812.0 m")
        rule.row("Speed", "1.5 m/s")
        rule.row("Fix age", "0 s")
        // Past the 30 s freshness window, so the values fall back to dashes.
        later(31)
        rule.onNodeWithText("GPS fix expired — waiting for a new fix").assertExists()
        rule.row("Latitude", "—")
    }

    @Test
    fun gpsRefusalAndSwitchedOffGpsPointToTheirSettings() {
        rule.open("GPS")
        rule.click("Request location once")
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        rule.onNodeWithText("Location permission is denied", substring = true).assertExists()
        rule.click("Open app settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedIntent().action)
        // Away in the settings: location granted, GPS switched off.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        grantLocation(activity)
        // Switched off while away, so after the return the screen is expected to report that GPS
        // is off.
        shadowOf(activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.click("Open system settings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedIntent().action)
        rule.onNodeWithText("GPS is off", substring = true).assertExists()
    }

    @Test
    fun coordinatesShowUtmMgrsAndTheWayToATypedTarget() {
        rule.open("GPS")
        withFix(52.2, 0.12)
        // Pressing the row found by its description reveals the UTM text; the expected label is
        // computed by the same function.
        rule.onNodeWithContentDescription("UTM easting / northing coordinates").performScrollTo().performClick()
        rule.onNodeWithText("UTM: ${NavigationMath.utmLabel(52.2, 0.12)}").assertExists()
        rule.onNodeWithContentDescription("MGRS 1 metre code").performScrollTo().performClick()
        rule.onNodeWithText("MGRS: ${NavigationMath.mgrsValue(52.2, 0.12)}").assertExists()
        rule.onNodeWithText("Target · lat, lon").performTextInput("52.2053, 0.1213")
        // Δlat 0.0053° ≈ 589.6 m and Δlon 0.0013° × cos 52.2° ≈ 88.7 m give about 596 m, at
        // atan2(88.7, 589.6) ≈ 8.6°, shown as 9° true.
        rule.onNodeWithText("Distance: 596 m · bearing: 9° true").assertExists()
        rule.click("Magnetic")
        val declination = GeomagneticField(52.2f, 0.12f, 812f, System.currentTimeMillis()).declination
        // The magnetic bearing is the true one minus the declination, wrapped into 0 until 360 and
        // rounded.
        val magnetic = NavigationMath.normalize(NavigationMath.bearing(52.2, 0.12, 52.2053, 0.1213) - declination).roundToInt()
        rule.onNodeWithText("Distance: 596 m · bearing: $magnetic° magnetic").assertExists()
        rule.onNodeWithText("Target · lat, lon").performTextClearance()
        rule.onNodeWithText("Target · lat, lon").performTextInput("north ridge")
        // Text without two comma-separated numbers gets the hint instead of a distance.
        rule.onNodeWithText("Enter valid latitude and longitude separated by a comma.").assertExists()
    }

    @Test
    fun sensorHealthListsTheSixChecks() {
        rule.row("Magnetic heading", "Available")
        rule.row("True north provider", "Available")
        rule.row("Barometer", "Available")
        rule.row("Location provider", "Enabled")
        rule.row("Location permission", "Not requested")
        // No fix yet, so the age is a dash.
        rule.row("Fix age", "—")
        withFix()
        rule.row("Location permission", "Granted")
        later(125)
        // 125 s is shown in whole minutes: 2 min.
        rule.row("Fix age", "2 min")
    }

    @Test
    fun altimeterShowsGpsAltitudeAndPressure() {
        rule.open("Altimeter")
        withFix()
        // A single pressure value in hPa, printed with one decimal.
        send(activity, Sensor.TYPE_PRESSURE, 1013.2f)
        rule.row("GPS altitude", "812.0 m")
        rule.row("Air pressure", "1013.2 hPa")
        rule.onNodeWithText("Barometer not available on this device.").assertDoesNotExist()
    }

    @Test
    fun levelShowsRollAndPitch() {
        rule.open("Level")
        // Lying flat, gravity along z only, so both angles are zero.
        send(activity, Sensor.TYPE_GRAVITY, 0f, 0f, 9.81f)
        rule.row("Roll", "0.0°")
        rule.row("Pitch", "0.0°")
        send(activity, Sensor.TYPE_GRAVITY, 4.905f, 0f, 8.496f)
        rule.row("Roll", "30.0°")
        rule.row("Pitch", "0.0°")
    }

    @Test
    fun flashlightAsksForTheCameraAndGoesOffWhenTheAppIsLeft() {
        val cameras = activity.getSystemService(CameraManager::class.java)!!
        // Puts the torch in a known off state before the app touches it.
        cameras.setTorchMode("0", false)
        rule.open("Flashlight")
        rule.click("Turn light on")
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        rule.onNodeWithText("Camera permission denied. Enable Camera in Android app settings.").assertExists()
        // Granted directly, so the next press turns the light on without another dialog.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.click("Turn light on")
        rule.onNodeWithText("ON").assertExists()
        rule.onNodeWithText("Light is on").assertExists()
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        // Leaving the app by moving to STARTED must switch the torch off.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertFalse(shadowOf(cameras).getTorchMode("0"))
    }

    @Test
    fun savedPlacesSaveListDeleteAndSurviveARestart() {
        rule.open("Saved Places")
        rule.click("Save this spot")
        rule.onNodeWithText("No fresh GPS fix. Use GPS location first.").assertExists()
        grantLocation(activity)
        rule.click("Use GPS location")
        fix(activity, 47.1, 8.2)
        rule.onNodeWithText("Name").performTextInput("Trailhead")
        rule.click("Save this spot")
        rule.onNodeWithText("Place saved").assertExists()
        // The second save is expected to show under Saved place, the name used when none is given.
        rule.click("Save this spot")
        rule.onNodeWithText("Saved place").assertExists()
        later(1)
        // 0.01° of latitude north of both places: about 1.11 km, with a bearing of 180° back to
        // them.
        fix(activity, 47.11, 8.2)
        rule.onNodeWithText("Trailhead").assertExists()
        // Both places sit at the same point, so every figure appears twice.
        assertEquals(2, rule.onAllNodes(hasText("47.100000, 8.200000")).fetchSemanticsNodes().size)
        rule.onAllNodes(hasText("1.11 km")).fetchSemanticsNodes().let { assertEquals(2, it.size) }
        rule.onAllNodes(hasText("180°")).fetchSemanticsNodes().let { assertEquals(2, it.size) }
        // Recreating the activity shows the list is read back from storage.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Trailhead").assertExists()
        // Leaves out any Delete inside a dialog, so the first button in the list is pressed.
        rule.onAllNodes(hasText("Delete") and !hasAnyAncestor(isDialog()))[0].performScrollTo().performClick()
        rule.onNodeWithText("Delete Trailhead?").assertExists()
        // Cancel keeps the place.
        rule.click("Cancel")
        rule.onNodeWithText("Trailhead").assertExists()
        rule.onAllNodes(hasText("Delete") and !hasAnyAncestor(isDialog()))[0].performScrollTo().performClick()
        // This Delete is the one inside the confirmation dialog.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Place deleted").assertExists()
        rule.onNodeWithText("Trailhead").assertDoesNotExist()
        rule.onNodeWithText("Saved place").assertExists()
    }

    @Test
    fun aboutOpensTheWebsiteOrSaysThereIsNoBrowser() {
        rule.click("ABOUT")
        rule.onNodeWithText("Outdoor Tools").assertExists()
        rule.click("Website")
        startedIntent().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https", it.data?.scheme) }
        // From here Robolectric throws ActivityNotFoundException for an intent no activity
        // resolves, so the second tap takes the no-browser path.
        shadowOf(activity.application).checkActivities(true)
        rule.click("Website")
        assertEquals("No browser available.", ShadowToast.getTextOfLatestToast())
        rule.click("Close")
        rule.onNodeWithText("Outdoor Tools").assertDoesNotExist()
    }

    @Test
    fun readingGuidePrivacyAndAppSettings() {
        rule.open("Level")
        rule.onNodeWithText("Reading guide").assertExists()
        rule.open("Flashlight")
        rule.onNodeWithText("Privacy by design").assertExists()
        rule.click("Open app settings")
        startedIntent().let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            // The settings intent names this app's own package.
            assertEquals(Uri.fromParts("package", activity.packageName, null), it.data)
        }
    }
}
