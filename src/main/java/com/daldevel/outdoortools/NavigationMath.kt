package com.daldevel.outdoortools

import android.location.Location
import java.util.Locale
import mil.nga.grid.features.Point
import mil.nga.mgrs.MGRS
import mil.nga.mgrs.grid.GridType
import mil.nga.mgrs.utm.UTM

object NavigationMath {
    /**
     * Clockwise from north in 45° steps; cardinal indexes this order, so reordering it renames
     * every direction.
     */
    private val points = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    // Any angle in degrees, negative or past a full turn, into 0 until 360.
    fun normalize(degrees: Double) = (degrees % 360 + 360) % 360

    // The nearest of the eight compass points; each covers 45°, N from 337.5° to 22.5°.
    fun cardinal(degrees: Double) = points[((normalize(degrees) + 22.5) / 45).toInt() % 8]

    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double) = between(lat1, lon1, lat2, lon2)[0].toDouble()

    // Initial great-circle bearing from the first point to the second, in 0 until 360.
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double) = normalize(between(lat1, lon1, lat2, lon2)[1].toDouble())

    /**
     * Location.distanceBetween puts metres in slot 0 and the initial bearing, from -180 to 180, in
     * slot 1. That is why bearing normalizes slot 1.
     */
    private fun between(lat1: Double, lon1: Double, lat2: Double, lon2: Double) =
        FloatArray(2).also { Location.distanceBetween(lat1, lon1, lat2, lon2, it) }

    // Metres under 1 km, else kilometres with two decimals: "120 m", "1.53 km".
    fun distanceLabel(metres: Double) =
        if (metres >= 1000) String.format(Locale.US, "%.2f km", metres / 1000) else String.format(Locale.US, "%.0f m", metres)

    /**
     * Point.point takes longitude first, then latitude.
     */
    fun utmLabel(lat: Double, lon: Double): String = UTM.from(Point.point(lon, lat)).toString()

    fun mgrsValue(lat: Double, lon: Double): String = MGRS.from(Point.point(lon, lat)).coordinate(GridType.METER)
}

/**
 * A missing heading shows as a dash instead of a compass point.
 */
fun Double?.cardinal() = this?.let { NavigationMath.cardinal(it) } ?: "—"
