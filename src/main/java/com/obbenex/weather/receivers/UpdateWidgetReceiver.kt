package com.obbenex.weather.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.homeWidget.AbstractWidgetProvider
import com.obbenex.weather.http.refreshCityWeather
import org.jetbrains.anko.doAsync

/**
 * Sent by the widgets' refresh buttons and the scheduled widget updates: fetches the widget
 * city's weather and forecast, then redraws every widget.
 */
class UpdateWidgetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        doAsync {
            val cityId = WeatherApp.prefs.widgetCityId
            if (cityId != 0L && refreshCityWeather(cityId, true)) {
                WeatherApp.prefs.lastWidgetUpdate = System.currentTimeMillis()
            }
            AbstractWidgetProvider.updateWidgets(appContext)
            pendingResult.finish()
        }
    }
}
