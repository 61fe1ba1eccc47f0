/*
 * Looks up the weather for a coordinate pair on a background thread and either adds that city to
 * the saved list or makes it the current-location city. It saves the weather and forecast to
 * prefs, then posts true or false on weatherUpdatedEvent.
 */
package com.obbenex.weather.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.app.getLanguage
import com.obbenex.weather.http.WeatherOkHttpClient
import com.hadilq.liveevent.LiveEvent

import org.jetbrains.anko.doAsync

class ManageCitiesActivityVM(application: Application) : AndroidViewModel(application) {

    /**
     * Single-shot event, posted from background threads through postValue.
     */
    private val weatherUpdatedLiveEvent = LiveEvent<Boolean>()
    val weatherUpdatedEvent: LiveData<Boolean> = weatherUpdatedLiveEvent

    /**
     * Returns nothing directly; callers observe weatherUpdatedEvent. The city id comes from the
     * weather response, not from the caller, so the forecast request depends on that response
     * succeeding.
     */
    fun getWeatherForLocation(lat: Double, lng: Double, isCurLocation: Boolean) {
        doAsync {
            try {
                val client = WeatherOkHttpClient.getInstance()
                val service = client.service
                val res = service.getWeather(
                    mapOf(
                        "lat" to lat.toString(),
                        "lon" to lng.toString(),
                        "lang" to getLanguage(),
                        "mode" to "json",
                        "appid" to "YOUR_APP_ID"
                    )
                ).execute()
                if (res.isSuccessful) {
                    prefs.lastWeatherUpdate = System.currentTimeMillis()
                    val body = res.body()
                    if (body != null) {
                        if (isCurLocation) {
                            // The current-location city replaces the previous one and is not added
                            // through addCity.
                            prefs.curLocationCityId = body.id
                            prefs.lastNotificationUpdate = System.currentTimeMillis()
                        } else {
                            prefs.addCity(body.id)
                        }
                        // A city that is also the widget city gets its widget timestamp refreshed
                        // here.
                        if (body.id == prefs.widgetCityId) {
                            prefs.lastWidgetUpdate = System.currentTimeMillis()
                        }
                        prefs.saveWeather(body.id, body)
                        // Runs synchronously after the weather is saved, so a forecast failure
                        // leaves the weather stored.
                        val forecastRes = service.getForecast(mapOf("id" to body.id.toString(), "mode" to "json", "appid" to "YOUR_APP_ID")).execute()
                        if (forecastRes.isSuccessful) {
                            prefs.lastForecastUpdate = System.currentTimeMillis()
                            val forecastBody = forecastRes.body()
                            if (forecastBody != null) {
                                prefs.saveForecast(body.id, forecastBody)
                            }
                        }
                        // True only means the weather was saved; the forecast may have failed.
                        weatherUpdatedLiveEvent.postValue(true)
                    } else {
                        weatherUpdatedLiveEvent.postValue(false)
                    }
                } else {
                    weatherUpdatedLiveEvent.postValue(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including one from the forecast request, posts false.
                weatherUpdatedLiveEvent.postValue(false)
            }
        }
    }

}
