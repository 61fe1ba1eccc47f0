/*
 * Data for the current-conditions header: raw temperature, city, description and a background
 * drawable resource id.
 */
package com.obbenex.weather.adapterDelegates

data class CurrentWeather(
    val temperature: Double,
    val cityName: String,
    val weatherDescription: String,
    val weatherConditionBgResId: Int
) : DisplayableItem
