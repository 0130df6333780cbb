/*
 * Collects orientation, tilt, air pressure, GPS fixes and LED flash state into Compose state for a
 * UI, and keeps saved places as a JSON array in private shared preferences. start() sets up the
 * once-a-second clock tick, the sensor listeners, the torch callback and the GPS request; stop()
 * removes them, turns the flash off and clears the orientation and pressure readings. Sensor
 * events go through onSensorChanged, which sets pitch and roll itself and passes rotation matrices
 * to orient() to set heading. A fix counts only while the tick-driven clock says it is at most 30
 * seconds old, and that freshness decides both the declination for true heading and whether save()
 * may store a place.
 */
package com.daldevel.outdoortools

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * sensorLookup, when given, supplies the sensor for each type in place of the SensorManager
 * defaults.
 */
class OutdoorEngine(
    private val activity: Activity,
    private val sensorLookup: ((Int) -> Sensor?)? = null,
) : SensorEventListener, LocationListener {
    private val sensors = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locations =
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val cameras = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val prefs = activity.getSharedPreferences("outdoor", Context.MODE_PRIVATE)
    /**
     * A lookup that returns null hides that sensor even if the device has one.
     */
    private fun sensor(type: Int) =
        if (sensorLookup == null) sensors.getDefaultSensor(type) else sensorLookup.invoke(type)
    private val rotation = sensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accel = sensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD)
    /**
     * Without a gravity sensor the raw accelerometer is used, so pitch and roll then also include
     * the device's own motion.
     */
    private val gravity = sensor(Sensor.TYPE_GRAVITY) ?: accel
    private val barometer = sensor(Sensor.TYPE_PRESSURE)
    /**
     * A compass works from the rotation vector alone, or from the accelerometer and magnetometer
     * together on the fallback path.
     */
    val hasCompass = rotation != null || (accel != null && magnetic != null)
    val hasLevel = gravity != null
    val hasBarometer = barometer != null
    val hasMagnet = magnetic != null
    val hasGravity = gravity != null

    // Observable state read by the Compose UI.
    var heading by mutableStateOf<Double?>(null)
        private set
    var pitch by mutableStateOf<Double?>(null)
        private set
    var roll by mutableStateOf<Double?>(null)
        private set
    var pressure by mutableStateOf<Float?>(null)
        private set
    var accuracy by mutableStateOf("Waiting for sensor")
        private set
    var fix by mutableStateOf<Location?>(null)
        private set
    var locationStatus by mutableStateOf("Location permission required")
        private set
    var torch by mutableStateOf(false)
        private set
    var torchStatus by mutableStateOf("Checking flash hardware")
        private set
    var torchAvailable by mutableStateOf(false)
        private set
    var places by mutableStateOf(readPlaces())
        private set
    // Both are read again at every location request, so the screen follows the switches.
    var hasPermission by mutableStateOf(false)
        private set
    var hasGps by mutableStateOf(false)
        private set
    // Set by the activity once it has asked for the location permission.
    var requestedPermission by mutableStateOf(false)
    // True from a location request until its fix arrives.
    var locationRefreshing by mutableStateOf(false)
        private set

    // Clock updated every second by the ticker so fix freshness is re-evaluated.
    var now by mutableLongStateOf(SystemClock.elapsedRealtime())
        private set
    val freshFix: Location? get() {
        val value = fix ?: return null
        // Fix time is in nanoseconds on the elapsed-realtime clock and is turned into milliseconds
        // to match now. Example: a fix at 100_000 ms is fresh at now = 125_000 (age 25_000) and
        // gone at 131_000 (age 31_000).
        val age = now - value.elapsedRealtimeNanos / 1_000_000
        // A fix is fresh for up to 30 seconds; a negative age is rejected too.
        return value.takeIf { age in 0..30_000 }
    }
    // Whole seconds since the last fix, never negative.
    val ageSeconds: Long? get() = fix?.let { ((now - it.elapsedRealtimeNanos / 1_000_000) / 1_000).coerceAtLeast(0) }
    // Magnetic heading, or true heading when a declination is known; null without both.
    fun heading(trueNorth: Boolean): Double? =
        if (trueNorth) heading?.let { h -> declination?.let { NavigationMath.normalize(h + it) } } else heading

    // Unknown altitude falls back to 0 (sea level).
    val declination: Double? get() = freshFix?.let {
        GeomagneticField(
            it.latitude.toFloat(),
            it.longitude.toFloat(),
            if (it.hasAltitude()) it.altitude.toFloat() else 0f,
            it.time,
        ).declination.toDouble()
    }
    private val cameraDenialMessage =
        "Camera permission denied. Enable Camera in Android app settings."
    /**
     * Latest raw accelerometer and magnetometer vectors, kept so fallback() can combine them;
     * stop() clears both so old readings are never mixed with new ones.
     */
    private var acceleration: FloatArray? = null
    private var field: FloatArray? = null
    /**
     * Guards start() against registering listeners and the ticker twice.
     */
    private var active = false
    private var cameraDenied = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every second on the main looper until stop() removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            now = SystemClock.elapsedRealtime()
            handler.postDelayed(this, 1_000)
        }
    }
    /**
     * Picks the first camera that reports a flash. Any exception from the camera service leaves
     * this null, which turns off every torch action.
     */
    private val cameraId = try {
        cameras.cameraIdList.firstOrNull {
            cameras.getCameraCharacteristics(it)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
    } catch (_: Exception) { null }
    /**
     * Events for other camera ids are ignored. A mode change also marks the flash as available
     * again after an unavailable event.
     */
    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(id: String, enabled: Boolean) {
            if (id == cameraId) {
                torch = enabled
                torchAvailable = true
                torchStatus = if (enabled) "Light is on"
                else if (cameraDenied) cameraDenialMessage else "Ready"
            }
        }
        override fun onTorchModeUnavailable(id: String) {
            if (id == cameraId) {
                torch = false
                torchAvailable = false
                torchStatus = "Flash unavailable — camera may be in use"
            }
        }
    }

    fun start() {
        if (active) return
        active = true
        // Running the ticker directly updates now at once and schedules the next tick.
        ticker.run()
        // A permission granted since the last denial clears the denial message on the next torch
        // event.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) cameraDenied = false
        // Accelerometer and magnetometer are registered only when there is no rotation vector.
        // distinctBy stops the accelerometer from being registered twice when gravity fell back to
        // it.
        listOfNotNull(
            rotation, gravity, barometer,
            accel.takeIf { rotation == null },
            magnetic.takeIf { rotation == null },
        ).distinctBy { it.type }.forEach { sensor ->
            sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        if (cameraId == null) torchStatus = "No LED flash on this device"
        else cameras.registerTorchCallback(torchCallback, handler)
        refreshLocation()
    }

    fun stop() {
        active = false
        handler.removeCallbacks(ticker)
        sensors.unregisterListener(this)
        locations.removeUpdates(this)
        // The saved fix and places are kept; only live readings are cleared below.
        changeTorch(false)
        cameras.unregisterTorchCallback(torchCallback)
        heading = null
        pitch = null
        roll = null
        pressure = null
        acceleration = null
        field = null
    }

    @SuppressLint("MissingPermission")
    fun refreshLocation() {
        locations.removeUpdates(this)
        hasPermission = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        hasGps = locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!hasPermission) {
            // Without precise permission any previous fix is discarded.
            fix = null
            locationStatus = "Precise location permission required. " +
                "Enable it in Android settings if denied."
            return
        }
        // Unlike the other failure branches, this one leaves any earlier fix in place.
        if (LocationManager.GPS_PROVIDER !in locations.allProviders) {
            locationStatus = "GPS hardware not available"; return
        }
        if (!locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            fix = null
            locationStatus = "GPS is off. Turn on Location in Android settings."
            return
        }
        try {
            // Asks for updates every 1 second with no minimum distance, delivered on the main
            // looper.
            locations.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1_000, 0f, this, Looper.getMainLooper())
            locationStatus = "Waiting for GPS — move outdoors with a clear sky"
            locationRefreshing = true
        } catch (_: SecurityException) {
            locationStatus = "Location permission denied"
        }
    }
    override fun onLocationChanged(location: Location) {
        // Stores its own copy of the location. Setting now here makes the new fix's age 0 at once,
        // rather than at the next tick.
        fix = Location(location)
        now = SystemClock.elapsedRealtime()
        locationStatus = "GPS fix received"
        locationRefreshing = false
    }
    override fun onProviderDisabled(provider: String) {
        locationStatus = "GPS is off"
        fix = null
        hasGps = false
    }
    /**
     * Re-enabling GPS runs the full permission and provider checks again.
     */
    override fun onProviderEnabled(provider: String) = refreshLocation()
    @Deprecated("Required for Android 8–10 LocationListener compatibility")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    /**
     * The denial message lasts until start() or changeTorch(true) finds the camera permission
     * granted.
     */
    fun cameraPermissionDenied() {
        cameraDenied = true
        torchStatus = cameraDenialMessage
    }

    /**
     * The torch and torchAvailable fields are not set here; they change only through
     * torchCallback. A failure only changes the status text.
     */
    fun changeTorch(enabled: Boolean) {
        if (cameraId == null) return
        if (enabled && activity.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) cameraDenied = false
        try {
            cameras.setTorchMode(cameraId, enabled)
        } catch (_: SecurityException) {
            torchStatus = "Camera permission required"
        } catch (_: Exception) {
            torchStatus = "Flash unavailable — camera may be in use"
        }
    }

    /**
     * Only the rotation vector and magnetometer report compass accuracy; every other sensor is
     * ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, value: Int) {
        if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR ||
            sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            accuracy = when (value) {
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "High"
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "Medium"
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "Low — calibrate compass"
                else -> "Unreliable — calibrate compass"
            }
        }
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                val r = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(r, e.values)
                orient(r)
            }
            Sensor.TYPE_ACCELEROMETER -> {
                acceleration = e.values.clone()
                // The accelerometer feeds the compass only on the fallback path.
                if (rotation == null) fallback()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> { field = e.values.clone(); fallback() }
            Sensor.TYPE_PRESSURE -> pressure = e.values[0]
        }
        // Runs after the when above, so when gravity fell back to the accelerometer the same event
        // sets both the fallback vector and the tilt.
        if (e.sensor.type == gravity?.type) {
            val x = e.values[0].toDouble(); val y = e.values[1].toDouble()
            // The x and y gravity parts are turned into screen axes for the current rotation.
            // Example: ROTATION_90 with gravity (9.8, 0, 0) gives dx = 0, dy = 9.8, so pitch is
            // 90° and roll is 0°.
            val z = e.values[2].toDouble(); val (dx, dy) = when (screenRotation()) {
                Surface.ROTATION_90 -> -y to x
                Surface.ROTATION_180 -> -x to -y
                Surface.ROTATION_270 -> y to -x
                else -> x to y
            }
            // A device lying flat, gravity (0, 0, 9.8), gives roll and pitch of 0°.
            roll = Math.toDegrees(atan2(dx, sqrt(dy * dy + z * z)))
            pitch = Math.toDegrees(atan2(dy, sqrt(dx * dx + z * z)))
        }
    }
    /**
     * API 30 and later read the activity's display, and a missing display counts as ROTATION_0;
     * older versions use the deprecated default display.
     */
    private fun screenRotation(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display?.rotation ?: Surface.ROTATION_0
        else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation
    /**
     * Needs both vectors. If getRotationMatrix returns false, the previous heading stays.
     */
    private fun fallback() {
        val a = acceleration ?: return; val m = field ?: return
        val r = FloatArray(9)
        if (SensorManager.getRotationMatrix(r, null, a, m)) orient(r)
    }

    /**
     * Remaps the matrix so the azimuth follows the top of the screen in its current rotation; o[0]
     * is that azimuth in radians.
     */
    private fun orient(r: FloatArray) {
        val (axisX, axisY) = when (screenRotation()) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        val adjusted = FloatArray(9)
        SensorManager.remapCoordinateSystem(r, axisX, axisY, adjusted)
        val o = FloatArray(3)
        SensorManager.getOrientation(adjusted, o)
        heading = NavigationMath.normalize(Math.toDegrees(o[0].toDouble()))
    }
    /**
     * Any parse error, even in one entry, yields an empty list.
     */
    private fun readPlaces(): List<Place> = try {
        val a = JSONArray(prefs.getString("places", "[]")); (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Place(o.getString("id"), o.getString("name"), o.getDouble("lat"), o.getDouble("lon"))
        }
    } catch (_: Exception) { emptyList() }
    /**
     * places is replaced only after the commit succeeds, so the UI never shows a list that was not
     * stored.
     */
    private fun persist(next: List<Place>): Boolean {
        val a = JSONArray()
        next.forEach {
            a.put(JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("lat", it.lat)
                .put("lon", it.lon))
        }
        // commit() writes synchronously so a failed write is reported to the caller.
        if (!prefs.edit().putString("places", a.toString()).commit()) return false
        places = next
        return true
    }
    /**
     * Needs a fix at most 30 seconds old. A blank or whitespace-only name becomes "Saved place",
     * and each place gets a random UUID as its id.
     */
    fun save(name: String): Boolean {
        val l = freshFix ?: return false
        return persist(places + Place(
            UUID.randomUUID().toString(),
            name.trim().ifEmpty { "Saved place" }, l.latitude, l.longitude))
    }
    /**
     * An unknown id rewrites the same list and returns whether that write succeeded.
     */
    fun delete(id: String): Boolean = persist(places.filterNot { it.id == id })
}
