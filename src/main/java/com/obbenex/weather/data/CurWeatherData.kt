/*
 * Wraps one current-conditions record and turns its raw fields into display values. Units, time
 * format and condition resources all come from WeatherApp.prefs, so the output follows the user's
 * settings. Day or night is judged by comparing dt with sunrise and sunset, and that choice drives
 * the background, line and icon resources. Only weatherDescription handles an empty weather list;
 * the other condition lookups read weather[0].
 */
package com.obbenex.weather.data

import android.content.Context
import com.obbenex.weather.R
import com.obbenex.weather.app.TemperatureUnit
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.currentCityTime

/**
 * Current weather data.
 */
data class CurWeatherData(
    val coord: CoordData,
    val weather: List<WeatherData>,
    val main: MainData,
    val visibility: Double,
    val wind: WindData,
    val clouds: CloudsData,
    /**
     * Data calculation time, UTC, Unix timestamp.
     */
    val dt: Long,
    val sys: SysData,
    val timezone: Long,
    val id:Long,
    val name: String
) {
    val feelsLike get() = main.feels_like

    /**
     * Data calculation time, UTC, millis
     */
    val timestamp get() = dt*1000

    /**
     * Scales timezone by 1000, as timestamp does for dt, so 3600 becomes 3600000 before it goes to
     * currentCityTime.
     */
    val timezoneMs get() = timezone*1000

    /**
     * Both comparisons are strict, so a dt equal to sunrise or sunset counts as night; with
     * sunrise 1000 and sunset 5000, dt 1000 gives false and dt 1001 gives true.
     */
    fun isDayTime(): Boolean {
        return sys.sunrise < dt && dt < sys.sunset
    }

    /**
     * Weather condition description.
     */
    val weatherDescription get() = if(weather.isEmpty()) "" else weather[0].description

    val temperature get() = main.temp

    fun getFormattedVisibility(context:Context) = WeatherApp.prefs.formatDistance(context, visibility)

    /**
     * The third argument is true for every temperature unit except Kelvin.
     */
    fun getFormattedTemperature(context:Context) =
        WeatherApp.prefs.formatTemp(context, main.temp, WeatherApp.prefs.tempUnit != TemperatureUnit.Kelvin)

    fun getFormattedFeelsLikeTemperature(context:Context) =
        WeatherApp.prefs.formatTemp(context, main.feels_like, WeatherApp.prefs.tempUnit != TemperatureUnit.Kelvin)


    fun getFormattedPressure(context:Context) = WeatherApp.prefs.formatPressure(context, main.pressure)

    fun getFormattedHumidity(context: Context) = context.getString(R.string.format_humidity, main.humidity)

    /**
     * Uses only the first weather condition's id, paired with isDayTime(), and needs weather to
     * have at least one entry.
     */
    fun getBgResId() = WeatherApp.prefs.getWeatherConditionBgResId(weather[0].id, isDayTime())

    fun getLineResId() = WeatherApp.prefs.getWeatherConditionLineResId(weather[0].id, isDayTime())

    fun getIconResId() = WeatherApp.prefs.getWeatherConditionIconResId(weather[0].id, isDayTime())

    fun getFormattedCurrentTime() = WeatherApp.prefs.formatTime(currentCityTime(timezoneMs))

    /**
     * Joins the direction name from byDegree(wind.deg) and the formatted speed with a comma and a
     * space.
     */
    fun getFormattedWindInfo(context: Context) = byDegree(wind.deg).getLocalizedString(context) +
            ", " + WeatherApp.prefs.formatSpeed(context, wind.speed)

    fun getCity(withCountry: Boolean = true) = name
}
