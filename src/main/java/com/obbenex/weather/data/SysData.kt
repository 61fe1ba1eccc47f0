package com.obbenex.weather.data

/**
 * Sunrise and sunset are UTC Unix timestamps in seconds.
 */
data class SysData(
    val country: String,
    val sunrise: Long,
    val sunset: Long
)
