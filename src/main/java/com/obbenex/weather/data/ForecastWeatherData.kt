package com.obbenex.weather.data

import android.content.Context
import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp

/**
 * Forecast weather data.
 */
data class ForecastWeatherData(
    /**
     * Data calculation time, UTC, Unix timestamp.
     */
    val dt: Long,
    val main: MainData,
    val weather: List<WeatherData>,
    val clouds: CloudsData,
    val wind: WindData,
    val rain: RainData?,
    val snow: RainData?,
    /**
     * Data calculation time, UTC, text.
     */
    val dt_txt: String
) {
    /**
     * Data calculation time, UTC, millis.
     */
    val timestamp get() = dt*1000

    /**
     * Raw main.temp; unit conversion happens only in the formatting helpers.
     */
    val temperature get() = main.temp

    fun getFormattedHumidity(context: Context) = context.getString(R.string.format_humidity, main.humidity)

    /**
     * Same format as current weather: direction text from byDegree(wind.deg), ", ", then the
     * formatted speed.
     */
    fun getFormattedWindInfo(context: Context) = byDegree(wind.deg).getLocalizedString(context) +
            ", " + WeatherApp.prefs.formatSpeed(context, wind.speed)

    fun getFormattedPressure(context:Context) = WeatherApp.prefs.formatPressure(context, main.pressure)
}
