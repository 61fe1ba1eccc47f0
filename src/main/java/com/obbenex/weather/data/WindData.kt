package com.obbenex.weather.data

/**
 * Speed in m/s; deg is the meteorological bearing the wind blows from.
 */
data class WindData(
    val speed: Double,
    val deg: Double
)
