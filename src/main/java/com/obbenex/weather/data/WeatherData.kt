package com.obbenex.weather.data

/**
 * One weather condition: the condition code (2xx thunderstorm ... 80x clouds) and its text.
 */
data class WeatherData(
    val id: Int,
    val description: String
)
