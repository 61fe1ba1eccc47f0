/*
 * Renders the small home-screen widget for every id passed to onUpdate, using only data cached in
 * preferences: the single widget city, its stored current weather and its stored forecast. Each id
 * gets a freshly inflated RemoteViews. If no city is chosen, or the weather or forecast is
 * missing, fillEmpty blanks the data views, the city line shows an error, the view is pushed, and
 * the loop moves to the next id. Otherwise the widget shows update time and city, icon, current
 * temperature and the day's min and max. A tap opens an activity, and the refresh button
 * broadcasts to UpdateWidgetReceiver.
 */
package com.obbenex.weather.homeWidget

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import com.obbenex.weather.R
import com.obbenex.weather.activities.MainActivity
import com.obbenex.weather.activities.ManageCitiesActivity
import com.obbenex.weather.activities.SettingsActivity
import com.obbenex.weather.app.TemperatureUnit
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.cityTime
import com.obbenex.weather.app.sameDay
import com.obbenex.weather.data.CurWeatherData
import com.obbenex.weather.data.Forecast
import com.obbenex.weather.receivers.UpdateWidgetReceiver

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class SmallWidgetProvider : AbstractWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            val remoteViews = RemoteViews(context.packageName, R.layout.widget_small)
            // Every widget instance reads the same preference, so all of them show one city; 0
            // means no city has been chosen.
            val cityId = WeatherApp.prefs.widgetCityId

            if (cityId == 0L) {
                fillEmpty(remoteViews)
                // With no stored cities at all, a tap leads to ManageCitiesActivity to add one;
                // with cities but none chosen, it leads to SettingsActivity.
                if (WeatherApp.prefs.allCityIds.isEmpty()) {
                    remoteViews.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_no_city))
                    val mgIntent = Intent(context, ManageCitiesActivity::class.java)
                    // The parent stack is added so that Back from the opened activity goes to its
                    // declared parent rather than straight out of the app.
                    val mgPendingIntent = TaskStackBuilder.create(context).run {
                        addNextIntentWithParentStack(mgIntent)
                        // The widget id is used as the request code so each widget instance gets
                        // its own PendingIntent.
                        getPendingIntent(appWidgetId, PendingIntent.FLAG_UPDATE_CURRENT)
                    }
                    remoteViews.setOnClickPendingIntent(R.id.widgetRoot, mgPendingIntent)
                } else {
                    remoteViews.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_no_city_chosen))
                    val sIntent = Intent(context, SettingsActivity::class.java)
                    val sPendingIntent = TaskStackBuilder.create(context).run {
                        addNextIntentWithParentStack(sIntent)
                        getPendingIntent(appWidgetId, PendingIntent.FLAG_UPDATE_CURRENT)
                    }
                    remoteViews.setOnClickPendingIntent(R.id.widgetRoot, sPendingIntent)
                }
                // The error view must be pushed here because the continue skips the
                // updateAppWidget call at the end of the loop.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                continue
            }

            // click on widget opens the app
            val mainActivityIntent = Intent(context, MainActivity::class.java)
            // The click target is set before the cache checks, so the missing-weather and
            // missing-forecast views still open MainActivity.
            val mainActivityPendingIntent = PendingIntent.getActivity(context, appWidgetId, mainActivityIntent, 0)
            remoteViews.setOnClickPendingIntent(R.id.widgetRoot, mainActivityPendingIntent)

            val curWeather: CurWeatherData? = WeatherApp.prefs.getWeather(cityId)
            if (curWeather == null) {
                remoteViews.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_loading_weather))
                fillEmpty(remoteViews)
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                continue
            }

            val forecast: Forecast? = WeatherApp.prefs.getForecast(cityId)
            if (forecast == null) {
                remoteViews.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_loading_forecast))
                fillEmpty(remoteViews)
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                continue
            }

            // The refresh button is shown only on this fully populated path; every error path
            // hides it through fillEmpty.
            remoteViews.setViewVisibility(R.id.ibWidgetRefresh, View.VISIBLE)

            val refreshIntent = Intent(context, UpdateWidgetReceiver::class.java)
            // The request code is again the widget id, and FLAG_UPDATE_CURRENT reuses a matching
            // PendingIntent and updates its extras.
            val refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            remoteViews.setOnClickPendingIntent(R.id.ibWidgetRefresh, refreshPendingIntent)


            // The time of the last widget refresh is formatted in the device's short time style,
            // giving a city line such as "<time>, <city>".
            val lastUpdateDate = Date().apply {
                time = WeatherApp.prefs.lastWidgetUpdate
            }
            val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            // fill  view
            remoteViews.setTextViewText(
                R.id.tvWidgetCity,
                "${dateFormat.format(lastUpdateDate)}, ${curWeather.getCity()}"
            )
            remoteViews.setImageViewResource(R.id.ivWidgetIcon, curWeather.getIconResId())

            remoteViews.setTextViewText(R.id.tvWidgetTemperature, curWeather.getFormattedTemperature(context))
            // setup min max

            val firstDay: Calendar = cityTime(forecast.list[0].timestamp, forecast.city.timezoneMs)
            // Min and max are seeded with both the first forecast entry and the current reading,
            // so the current temperature always counts. Example: current 18, first entry 16, later
            // same-day entries 21 and 14 give min 14 and max 21.
            var min = minOf(forecast.list[0].temperature, curWeather.main.temp)
            var max = maxOf(forecast.list[0].temperature, curWeather.main.temp)
            var i = 0
            // Entries are scanned from the start until the first one whose city-local date differs
            // from that of entry 0; the scan also re-checks entry 0.
            while (cityTime(forecast.list[i].timestamp, forecast.city.timezoneMs).sameDay(firstDay)) {
                val data = forecast.list[i]
                if (max < data.temperature) {
                    max = data.temperature
                }
                if (min > data.temperature) {
                    min = data.temperature
                }
                i++
            }


            // check if temp unit is other than Kelvin
            val withUnit = WeatherApp.prefs.tempUnit != TemperatureUnit.Kelvin

            remoteViews.setTextViewText(
                R.id.tvWidgetTempMin,
                WeatherApp.prefs.formatTemp(context, min, withUnit)
            )

            remoteViews.setTextViewText(
                R.id.tvWidgetTempMax,
                WeatherApp.prefs.formatTemp(context, max, withUnit)
            )
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
    }

    /**
     * Resets the background to the sunny drawable, clears the icon and all temperature texts, and
     * hides refresh; callers set the city text themselves.
     */
    private fun fillEmpty(remoteViews: RemoteViews) {
        remoteViews.setImageViewResource(R.id.ivWidgetBg, R.drawable.day_sunny)
        remoteViews.setImageViewBitmap(R.id.ivWidgetIcon, null)
        remoteViews.setTextViewText(R.id.tvWidgetTemperature, "")
        remoteViews.setTextViewText(R.id.tvWidgetTempMin, "")
        remoteViews.setTextViewText(R.id.tvWidgetTempMax, "")
        remoteViews.setViewVisibility(R.id.ibWidgetRefresh, View.GONE)
    }
}
