/*
 * Raw main measurements that the weather classes read and format.
 */
package com.obbenex.weather.data

data class MainData(
    val temp: Double,
    val feels_like: Double,
    val temp_min: Double,
    val temp_max: Double,
    val pressure: Double,
    val humidity: Double
)
