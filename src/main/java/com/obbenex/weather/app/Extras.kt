/*
 * Shared helpers for city-local time, the language code, toolbar colour and refresh interval
 * choices, plus intent extra keys, notification and request-code constants, and a notification
 * refresh that needs WeatherApp.prefs to be set first.
 */
package com.obbenex.weather.app

import android.app.NotificationManager
import android.content.Context
import androidx.core.content.ContextCompat
import com.obbenex.weather.R
import com.obbenex.weather.notifications.ongoing.buildNotification
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Both year and day of year must match, so day 45 of two different years is not the same day.
 */
infix fun Calendar.sameDay(calendarToCompare: Calendar) =
    (get(Calendar.DAY_OF_YEAR) == calendarToCompare.get(Calendar.DAY_OF_YEAR) && get(Calendar.YEAR) == calendarToCompare.get(Calendar.YEAR))

/**
 * Builds a UTC calendar moved by the city offset, so its hour and day fields read as the city's
 * wall-clock time; both arguments are in milliseconds.
 */
fun cityTime(timeStamp: Long, timeZone: Long) = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
    timeInMillis = timeStamp + timeZone
}

fun currentCityTime(timeZone: Long) = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
    timeInMillis += timeZone
}

/**
 * Maps cs to cz and ko to kr; every other language code is returned unchanged.
 */
fun getLanguage(): String {
    var language = Locale.getDefault().language
    if (language == "cs") {
        language = "cz"
    } else if (language == "ko") {
        language = "kr"
    }
    return language
}


fun getToolbarBgColor(context: Context, isDayTime: Boolean) = ContextCompat.getColor(context, if (isDayTime) R.color.day_toolbar_color else R.color.night_toolbar_color)


private val refreshIntervals = intArrayOf(
    30,
    60,
    120,
    180,
    240,
    300,
    360,
    720,
    1440)

fun getRefreshIntervals() = refreshIntervals

const val TAGG = "blabl"
const val WEATHER_API_KEY = "YOUR_WEATHER_API_KEY"


const val EK_CITY_ID = "city_id"
const val EK_LATITUDE = "latitude"
const val EK_LONGITUDE = "longitude"

const val EK_WIDGET_WEATHER = "widget_weather"
const val EK_WIDGET_FORECAST = "widget_forecast"
const val EK_WIDGET_LAST_UPDATE = "last_widget_update"
const val EK_WIDGET_CITY_ID = "widget_city_id"


const val CURRENT_WEATHER_CHANNEL_ID = "current_weather"
const val CURRENT_WEATHER_NOTIFICATION_ID = 11
const val FORECAST_CHANNEL_ID = "weather_forecast3"
const val FORECAST_NOTIFICATION_ID = 12

const val CURRENT_WEATHER_PENDING_INTENT_RC = 111
const val FORECAST_PENDING_INTENT_RC = 112
const val UPDATE_WIDGET_RC = 113
const val OPEN_APP_FROM_WIDGET_RC = 114

const val RC_SEARCH_CITY = 201

/**
 * Does nothing while the foreground notification setting is off; otherwise it posts under the same
 * ID, replacing the notification already shown.
 */
fun Context.updateCurrentWeatherNotification(){
    if (WeatherApp.prefs.foregroundNotificationOn) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(CURRENT_WEATHER_NOTIFICATION_ID, buildNotification(this))
    }
}
