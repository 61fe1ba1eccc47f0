/*
 * Fetches current weather and forecasts from a remote weather service on background threads,
 * stores them in the shared prefs object, and posts a Boolean on weatherUpdatedEvent to say
 * whether anything was fetched. updateAll refreshes saved city ids in two passes, weather then
 * forecast, each gated by a prefs flag. The two coordinate methods look up weather by latitude and
 * longitude and take the city id from the response. They save the weather under that id and then
 * request the forecast by that same id. Along the way, prefs timestamps are stamped depending on
 * whether the city is the current-location city, the widget city, or neither.
 */
package com.obbenex.weather.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.http.WeatherOkHttpClient
import com.hadilq.liveevent.LiveEvent

import java.util.Locale

import org.jetbrains.anko.doAsync

class MainActivityVM(application: Application) : AndroidViewModel(application) {

    /**
     * Single-shot event that observers receive once rather than on every re-subscription;
     * postValue lets the background blocks below publish to it from any thread.
     */
    private val weatherUpdatedLiveEvent = LiveEvent<Boolean>()
    val weatherUpdatedEvent: LiveData<Boolean> = weatherUpdatedLiveEvent

    private val interRequestedLiveEvent = LiveEvent<Boolean>()
    val interRequestedEvent: LiveData<Boolean> = interRequestedLiveEvent


    fun requestInter() {
    }

    /**
     * Posts true if at least one weather or forecast request succeeded for any city. For example,
     * with three ids where every weather call fails but one forecast call succeeds, the result is
     * still true.
     */
    fun updateAll(includeCurrentLocation: Boolean = true) {
        doAsync {
            val ids = if (includeCurrentLocation) {
                prefs.allCityIds
            } else {
                prefs.cityIds
            }
            // One client and service instance is shared by both passes.
            val client = WeatherOkHttpClient.getInstance()
            val service = client.service

            var result = false

            // If both shouldUpdateWeather and shouldUpdateForecast are false, no request is made
            // and false is posted.
            if (prefs.shouldUpdateWeather) {
                for (id in ids) {
                    try {
                        // execute() runs the request synchronously, blocking the background thread
                        // until the response arrives.
                        val response = service.getWeather(
                            mapOf(
                                "id" to id.toString(),
                                "lang" to getLanguage(),
                                "mode" to "json",
                                "appid" to "YOUR_APP_ID"
                            )
                        ).execute()

                        if (response.isSuccessful) {
                            result = true
                            // Stamped on every successful city, so after the loop it holds the
                            // time of the last success.
                            prefs.lastWeatherUpdate = System.currentTimeMillis()
                            // A city that is both the current-location city and the widget city
                            // refreshes both timestamps.
                            if (id == prefs.curLocationCityId) {
                                prefs.lastNotificationUpdate = System.currentTimeMillis()
                            }
                            if (id == prefs.widgetCityId) {
                                prefs.lastWidgetUpdate = System.currentTimeMillis()
                            }

                            // A successful response with a null body still counts toward result,
                            // but nothing is saved for that id.
                            val weatherData = response.body()
                            if (weatherData != null) {
                                prefs.saveWeather(id, weatherData)
                            }
                            result = true
                        }
                    } catch (e: Exception) {
                        // Catching inside the loop keeps one failing city from stopping the
                        // remaining ids.
                        e.printStackTrace()
                    }
                }
            }

            // The forecast pass runs whatever the weather pass returned, and its request sends no
            // "lang" parameter.
            if (prefs.shouldUpdateForecast) {
                for (id in ids) {
                    // Like the weather pass, one city's failure is logged and the rest go on.
                    try {
                        val forecastResponse = service.getForecast(
                            mapOf(
                                "id" to id.toString(),
                                "mode" to "json",
                                "appid" to "YOUR_APP_ID"
                            )
                        )
                            .execute()

                        if (forecastResponse.isSuccessful) {
                            // Stamped as soon as the response is successful, before the body is
                            // checked for null.
                            prefs.lastForecastUpdate = System.currentTimeMillis()
                            val forecastData = forecastResponse.body()
                            if (forecastData != null)
                                prefs.saveForecast(id, forecastData)
                            result = true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // The result is posted once, after both passes finish.
            weatherUpdatedLiveEvent.postValue(result)

        }
    }

    /**
     * Resolves the city for a coordinate pair and makes it the current-location city. When
     * shouldUpdateCurrentLocation is false, false is posted at once on the calling thread with no
     * request made.
     */
    fun getWeatherForCurrentLocation(lat: Double, lng: Double) {
        if (prefs.shouldUpdateCurrentLocation) {
            doAsync {
                try {
                    val client = WeatherOkHttpClient.getInstance()
                    val service = client.service
                    // This request uses the app-level getLanguage, not the private one in this
                    // class.
                    val res = service.getWeather(
                        mapOf(
                            "lat" to lat.toString(),
                            "lon" to lng.toString(),
                            "lang" to com.obbenex.weather.app.getLanguage(),
                            "mode" to "json",
                            "appid" to "YOUR_APP_ID"
                        )
                    ).execute()
                    if (res.isSuccessful) {
                        prefs.lastNotificationUpdate = System.currentTimeMillis()
                        val body = res.body()
                        if (body != null) {
                            // The id must be stored before any later comparison, because updateAll
                            // checks ids against curLocationCityId to decide whether to stamp
                            // lastNotificationUpdate.
                            prefs.curLocationCityId = body.id
                            prefs.saveWeather(body.id, body)
                            if (body.id == prefs.widgetCityId) {
                                prefs.lastWidgetUpdate = System.currentTimeMillis()
                            }
                            // The forecast is fetched by the returned city id rather than by
                            // coordinates. A failed forecast does not change the true result
                            // below, and this path never stamps lastForecastUpdate.
                            val forecastRes = service.getForecast(
                                mapOf(
                                    "id" to body.id.toString(),
                                    "mode" to "json",
                                    "appid" to "YOUR_APP_ID"
                                )
                            )
                                .execute()
                            if (forecastRes.isSuccessful) {
                                val forecastBody = forecastRes.body()
                                if (forecastBody != null) {
                                    prefs.saveForecast(body.id, forecastBody)
                                }
                            }
                            weatherUpdatedLiveEvent.postValue(true)
                        } else {
                            weatherUpdatedLiveEvent.postValue(false)
                        }
                    } else {
                        weatherUpdatedLiveEvent.postValue(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    weatherUpdatedLiveEvent.postValue(false)
                }
            }
        } else {
            weatherUpdatedLiveEvent.postValue(false)
        }
    }

    // The weather service uses "cz" and "kr" instead of the locale codes "cs" and "ko"
    private fun getLanguage(): String {
        // Any other language code passes through unchanged, so "de" is returned as "de".
        var lang = Locale.getDefault().language
        if (lang == "cs") {
            lang = "cz"
        } else if (lang == "ko") {
            lang = "kr"
        }
        return lang
    }

    /**
     * Has no prefs gate, unlike getWeatherForCurrentLocation. With isCurLocation true, the
     * returned id replaces curLocationCityId; otherwise it is added to the saved cities through
     * addCity.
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
                        "lang" to com.obbenex.weather.app.getLanguage(),
                        "mode" to "json",
                        "appid" to "YOUR_APP_ID"
                    )
                ).execute()
                if (res.isSuccessful) {
                    // Stamped before the body is checked, so a null body still updates this time
                    // and then posts false.
                    prefs.lastWeatherUpdate = System.currentTimeMillis()
                    val body = res.body()
                    if (body != null) {
                        if (isCurLocation) {
                            prefs.curLocationCityId = body.id
                            prefs.lastNotificationUpdate = System.currentTimeMillis()
                        } else {
                            prefs.addCity(body.id)
                        }
                        if (body.id == prefs.widgetCityId) {
                            prefs.lastWidgetUpdate = System.currentTimeMillis()
                        }
                        prefs.saveWeather(body.id, body)
                        // The forecast is only attempted after the weather is saved; its failure
                        // leaves the posted result true.
                        val forecastRes = service.getForecast(mapOf("id" to body.id.toString(), "mode" to "json", "appid" to "YOUR_APP_ID")).execute()
                        if (forecastRes.isSuccessful) {
                            prefs.lastForecastUpdate = System.currentTimeMillis()
                            val forecastBody = forecastRes.body()
                            if (forecastBody != null) {
                                prefs.saveForecast(body.id, forecastBody)
                            }
                        }
                        weatherUpdatedLiveEvent.postValue(true)
                    } else {
                        weatherUpdatedLiveEvent.postValue(false)
                    }
                } else {
                    weatherUpdatedLiveEvent.postValue(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Weather saved before a failing forecast call stays stored, even though false is
                // posted.
                weatherUpdatedLiveEvent.postValue(false)
            }
        }
    }
}
