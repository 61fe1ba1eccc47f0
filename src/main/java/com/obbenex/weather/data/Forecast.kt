/*
 * Holds a forecast response and formats the city's sunrise and sunset times and each entry's
 * condition icon through WeatherApp.prefs. Day or night for an entry comes from city.isDayTime
 * applied to that entry's dt.
 */
package com.obbenex.weather.data

import com.obbenex.weather.app.WeatherApp

/**
 * Forecast data.
 */
data class Forecast (
    val cod: String,
    val message: String,
    /**
     * Number of records in list.
     */
    val cnt: String,
    /**
     * Forecast list.
     */
    val list: List<ForecastWeatherData>,
    val city: CityData
){
    fun getFormattedSunrise() = WeatherApp.prefs.formatTime(city.sunriseUtcCal)

    fun getFormattedSunset() = WeatherApp.prefs.formatTime(city.sunsetUtcCal)

    private fun isDayAt(weatherDataIndex: Int): Boolean {
        return city.isDayTime(list[weatherDataIndex].dt)
    }

    /**
     * A true forceDayTime skips the day check and always requests the day icon; the index must
     * fall within list.
     */
    fun getWeatherConditionIconResIdAt(weatherDataIndex: Int, forceDayTime:Boolean = false) =
        WeatherApp.prefs.getWeatherConditionIconResId(
            list[weatherDataIndex].weather[0].id,
            forceDayTime || isDayAt(weatherDataIndex)
    )
}
