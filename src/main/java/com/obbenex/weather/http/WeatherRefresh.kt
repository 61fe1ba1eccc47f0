package com.obbenex.weather.http

import com.obbenex.weather.app.WEATHER_API_KEY
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.getLanguage
import java.io.IOException

/**
 * Fetches one saved city's current weather, and its forecast when asked, and stores what came
 * back. Runs the calls on the calling thread; true when the weather call succeeded.
 */
fun refreshCityWeather(cityId: Long, withForecast: Boolean): Boolean = try {
    val service = WeatherOkHttpClient.getInstance().service
    val weather = service.getWeather(
        mapOf("id" to cityId.toString(), "lang" to getLanguage(), "mode" to "json", "appid" to WEATHER_API_KEY)
    ).execute()
    weather.body()?.let { WeatherApp.prefs.saveWeather(cityId, it) }
    if (withForecast) {
        service.getForecast(mapOf("id" to cityId.toString(), "mode" to "json", "appid" to WEATHER_API_KEY))
            .execute().body()?.let { WeatherApp.prefs.saveForecast(cityId, it) }
    }
    weather.isSuccessful
} catch (e: IOException) {
    false
}
