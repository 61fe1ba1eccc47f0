/*
 * Latitude and longitude pair stored as doubles.
 */
package com.obbenex.weather.data

data class CoordData(
    val lat: Double,
    val lon: Double
)
