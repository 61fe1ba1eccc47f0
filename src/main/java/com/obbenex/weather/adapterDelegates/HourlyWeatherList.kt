/*
 * Bundles hourly entries so they occupy a single adapter item.
 */
package com.obbenex.weather.adapterDelegates

data class HourlyWeatherList(val list: List<HourlyWeather>) : DisplayableItem
