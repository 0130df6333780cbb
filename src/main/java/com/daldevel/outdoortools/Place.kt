/*
 * Holds one named location: an id, a name, and latitude and longitude coordinates.
 */
package com.daldevel.outdoortools

data class Place(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double
)
