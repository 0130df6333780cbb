/*
 * Shared helpers that act as the phone's hardware and user under Robolectric. The Device rule
 * registers shadow sensors and a flash camera before the activity starts. send, facing, fix and
 * grantLocation then push readings and permissions through the shadowed system services, and later
 * advances the main looper's clock so time-based state such as fix age moves on. The App
 * extensions find and press Compose nodes by visible text, and row checks a value sitting beside
 * its label.
 */
package com.daldevel.outdoortools

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

/**
 * The type createAndroidComposeRule<MainActivity>() returns, so the helpers below can extend it.
 */
typealias App = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** What the phone has, set up before MainActivity starts (the engine looks its hardware up once). */
class Device(private vararg val sensors: Int, private val flash: Boolean = false) : ExternalResource() {
    // Runs before each test; as rule order 0 it must come before the compose rule, so the sensors
    // exist when the activity launches.
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // One shadow sensor of each given type, so getDefaultSensor(type) can find it; a type left
        // out stays absent.
        sensors.forEach { shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(it)) }
        // Camera id "0" reporting FLASH_INFO_AVAILABLE true; with flash false no camera is
        // registered at all.
        if (flash) shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0",
            ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true) })
    }
}

/**
 * Throws a NullPointerException instead of returning null when the service is missing.
 */
fun sensorManager(activity: ComponentActivity) = activity.getSystemService(SensorManager::class.java)!!

fun send(activity: ComponentActivity, type: Int, vararg values: Float) {
    val manager = sensorManager(activity)
    // Goes to every registered listener at once; getDefaultSensor(type)!! throws when the Device
    // rule did not register that type, so a test can only send what its device has.
    shadowOf(manager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(type)!!).setValues(values).setTimestamp(1).build())
}

/** A rotation vector for a phone lying flat whose top edge points at [heading] degrees from north. */
fun facing(activity: ComponentActivity, heading: Double) {
    // A rotation vector holds axis · sin(θ/2) and cos(θ/2) with the axis z, out of the flat
    // screen. A clockwise heading seen from above is a negative turn about z, hence the minus.
    // Example: heading 90 gives half = -π/4 and values (0, 0, -0.707, 0.707).
    val half = Math.toRadians(-heading) / 2
    send(activity, Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, sin(half).toFloat(), cos(half).toFloat())
}

fun grantLocation(activity: ComponentActivity) {
    // Both fine and coarse, so code checking either sees a grant; the GPS provider is switched on
    // as well.
    shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

/** A GPS fix taken now, delivered to whoever listens on the activity's LocationManager. */
fun fix(activity: ComponentActivity, lat: Double, lon: Double) = shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(
    Location(LocationManager.GPS_PROVIDER).apply {
        // Fixed extras the screens are expected to print: 5.0 m accuracy, 812.0 m altitude, 1.5
        // m/s speed.
        latitude = lat; longitude = lon; accuracy = 5f; altitude = 812.0; speed = 1.5f
        // Stamped with the current wall and elapsed-realtime clocks, so its age starts at 0 and
        // grows only as later moves the clock.
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

/**
 * Runs queued main-thread work while moving the looper clock forward; later(0) only drains pending
 * tasks.
 */
fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun App.button(label: String): SemanticsNodeInteraction = onNode(hasText(label) and hasClickAction())

/**
 * Scrolls the button into view first; runCatching drops the failure performScrollTo raises for a
 * node with no scrollable ancestor.
 */
fun App.click(label: String) = button(label).apply { runCatching { performScrollTo() } }.performClick()

fun App.open(tool: String) = button(tool).performClick()

/** A Metric or BigValue: its value next to its label (after it in a Metric, before it in a BigValue). */
fun App.row(label: String, value: String) {
    // Every node carrying the label, so a label shown in several places passes if any copy has the
    // value beside it.
    val beside = onAllNodes(hasText(label)).fetchSemanticsNodes().flatMap { node ->
        val row = node.parent?.children.orEmpty()
        // Index of the label among its siblings; getOrNull turns an out-of-range i - 1 or i + 1
        // into null, which listOfNotNull drops.
        val i = row.indexOfFirst { it.id == node.id }
        listOfNotNull(row.getOrNull(i - 1), row.getOrNull(i + 1))
    }.map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
    // The failure message lists every candidate, so a mismatch shows what actually sat beside the
    // label.
    assertTrue("$label: $value, not one of $beside", value in beside)
}
