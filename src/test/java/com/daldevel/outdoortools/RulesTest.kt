/*
 * Checks the navigation math and OutdoorEngine on their own, built against a plain
 * ComponentActivity with no Compose screen. engine registers the requested sensor types first and
 * only then constructs and starts the engine. Fixes of a chosen age go in through the shadow
 * LocationManager, and later moves the clock so freshness, declination and saved-place persistence
 * can be checked step by step.
 */
package com.daldevel.outdoortools

import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.Surface
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A fresh activity for each test, created and resumed by setup(), providing the sensor,
     * location and preference services.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun engine(vararg sensors: Int): OutdoorEngine {
        sensors.forEach { shadowOf(sensorManager(activity)).addSensor(ShadowSensor.newInstance(it)) }
        // Started at once so events sent by the test reach it.
        return OutdoorEngine(activity).also { it.start() }
    }

    @Test
    fun normalizeWrapsIntoOneTurn() {
        assertEquals(0.0, NavigationMath.normalize(0.0), 0.0)
        assertEquals(0.0, NavigationMath.normalize(360.0), 0.0)
        // 725 % 360 is 5, already in range.
        assertEquals(5.0, NavigationMath.normalize(725.0), 1e-9)
        // In Kotlin -90 % 360 is -90; adding 360 gives 270, and the last % 360 only matters for
        // inputs that were positive to begin with.
        assertEquals(270.0, NavigationMath.normalize(-90.0), 0.0)
        assertEquals(0.0, NavigationMath.normalize(-360.0), 0.0)
        // -730 % 360 = -10, plus 360 = 350.
        assertEquals(350.0, NavigationMath.normalize(-730.0), 1e-9)
    }

    @Test
    fun cardinalSplitsTheCircleIntoEightPoints() {
        // 22.4 + 22.5 = 44.9, sector 0, N; 22.6 + 22.5 = 45.1, sector 1, NE; -45 becomes 315 and
        // 337.5 / 45 = 7.5, NW; 337.6 + 22.5 = 360.1, sector 8, which % 8 wraps to N.
        assertEquals(listOf("N", "N", "NE", "E", "S", "NW", "NW", "N", "SW"),
            listOf(0.0, 22.4, 22.6, 90.0, 180.0, 337.4, -45.0, 337.6, 225.0).map { NavigationMath.cardinal(it) })
        assertEquals("—", null.cardinal())
    }

    @Test
    fun distanceBearingAndTheirLabels() {
        // One degree of longitude along the equator on the WGS84 ellipsoid, to within a metre.
        assertEquals(111_319.5, NavigationMath.distance(0.0, 0.0, 0.0, 1.0), 1.0)
        assertEquals(90.0, NavigationMath.bearing(0.0, 0.0, 0.0, 1.0), 0.01)
        assertEquals(0.0, NavigationMath.bearing(0.0, 0.0, 1.0, 0.0), 0.01)
        assertEquals(180.0, NavigationMath.bearing(1.0, 0.0, 0.0, 0.0), 0.01)
        assertEquals(270.0, NavigationMath.bearing(0.0, 1.0, 0.0, 0.0), 0.01)
        // 1534 / 1000 = 1.534, printed with two decimals; exactly 1000 already switches to km, and
        // 120.4 m rounds to 120.
        assertEquals("1.53 km", NavigationMath.distanceLabel(1534.0))
        assertEquals("1.00 km", NavigationMath.distanceLabel(1000.0))
        assertEquals("120 m", NavigationMath.distanceLabel(120.4))
    }

    @Test
    fun utmAndMgrsOfKnownPoints() {
        // On zone 31's central meridian at the equator: false easting 500 km, northing 0.
        assertEquals("31 N 500000 0", NavigationMath.utmLabel(0.0, 3.0).replace(Regex("\\.0+\\b"), ""))
        assertEquals("31NEA0000000000", NavigationMath.mgrsValue(0.0, 3.0))
        assertEquals("31NAA6602100000", NavigationMath.mgrsValue(0.0, 0.0))
    }

    /**
     * A fix whose elapsed-realtime stamp lies the given seconds in the past; a negative value puts
     * it in the future. later(0) then runs the delivery, so the engine has the fix on return.
     */
    private fun fixAged(seconds: Long) = shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 61.2; longitude = -149.9; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - seconds * 1_000_000_000
        }).also { later(0) }

    @Test
    fun aFixIsFreshForThirtySecondsAndNeverFromTheFuture() {
        grantLocation(activity)
        val e = engine()
        fixAged(0)
        // At exactly 30 s the fix still counts as fresh; one more second makes it stale.
        later(30)
        assertNotNull(e.freshFix)
        later(1)
        assertNull(e.freshFix)
        // The age keeps counting after freshness ends.
        assertEquals(31L, e.ageSeconds)
        later(1)
        // A fix stamped 5 s ahead of the clock is not fresh, and its age reads 0, never negative.
        fixAged(-5)
        assertNull(e.freshFix)
        assertEquals(0L, e.ageSeconds)
    }

    @Test
    fun trueNorthAddsTheDeclinationOnlyWithAFreshFix() {
        grantLocation(activity)
        val e = engine(Sensor.TYPE_ROTATION_VECTOR)
        facing(activity, 350.0)
        assertEquals(350.0, e.heading(false)!!, 0.01)
        // With no fix there is no true heading, and it does not fall back to magnetic.
        assertNull(e.heading(true))
        fixAged(0)
        val declination = GeomagneticField(61.2f, -149.9f, 0f, System.currentTimeMillis()).declination
        // With a declination above 10°, 350 + declination passes 360, so both the wrap and the
        // difference from magnetic are exercised.
        assertTrue(declination > 10)
        assertEquals(NavigationMath.normalize(350.0 + declination), e.heading(true)!!, 0.01)
        later(31)
        // 31 s later the fix is stale and the true heading is gone again.
        assertNull(e.heading(true))
    }

    @Test
    fun levelAxesFollowTheScreenRotation() {
        val e = engine(Sensor.TYPE_GRAVITY)
        // The same tilt at each screen rotation: roll 30 at 0 becomes pitch 30 at 90, roll -30 at
        // 180 and pitch -30 at 270.
        mapOf(Surface.ROTATION_0 to (30.0 to 0.0), Surface.ROTATION_90 to (0.0 to 30.0),
            Surface.ROTATION_180 to (-30.0 to 0.0), Surface.ROTATION_270 to (0.0 to -30.0)).forEach { (rotation, expected) ->
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation)
            // 9.81 · (sin 30°, 0, cos 30°), a 30° tilt about the device's long axis.
            send(activity, Sensor.TYPE_GRAVITY, 4.905f, 0f, 8.496f)
            assertEquals("roll at $rotation", expected.first, e.roll!!, 0.05)
            assertEquals("pitch at $rotation", expected.second, e.pitch!!, 0.05)
        }
    }

    @Test
    fun savedPlacesSurviveARestartAndABadListLoadsEmpty() {
        grantLocation(activity)
        val e = engine()
        fixAged(0)
        // Surrounding spaces are trimmed, so it is stored as "Camp".
        assertTrue(e.save(" Camp "))
        // A blank name still saves, under "Saved place".
        assertTrue(e.save("   "))
        // A new engine reads the list back from storage in saving order.
        assertEquals(listOf("Camp", "Saved place"), OutdoorEngine(activity).places.map { it.name })
        assertEquals(e.places, OutdoorEngine(activity).places)
        assertTrue(e.delete(e.places[0].id))
        assertEquals(listOf("Saved place"), OutdoorEngine(activity).places.map { it.name })
        val prefs = activity.getSharedPreferences("outdoor", 0)
        // Valid JSON whose entry has only id and name, then text that is not JSON: both load as an
        // empty list.
        prefs.edit().putString("places", """[{"id":"1","name":"x"}]""").commit()
        assertEquals(emptyList<Place>(), OutdoorEngine(activity).places)
        prefs.edit().putString("places", "not a list").commit()
        assertEquals(emptyList<Place>(), OutdoorEngine(activity).places)
    }
}
