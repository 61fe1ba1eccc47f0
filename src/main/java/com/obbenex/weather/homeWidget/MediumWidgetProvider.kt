/*
 * Draws the medium widget for the city stored in prefs.widgetCityId, using the same three-state
 * flow as the large widget: a prompt, an error, or full data. The full state shows current weather
 * details and sunrise and sunset, with no daily forecast rows. The background comes from
 * getLineResId and not getBgResId. All states reuse one RemoteViews per widget id, built from
 * widget_medium.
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
import com.obbenex.weather.app.UPDATE_WIDGET_RC
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.receivers.UpdateWidgetReceiver
import java.text.DateFormat
import java.util.Date

/**
 * Shows:
 * - short details for one city
 * - clickable
 */
class MediumWidgetProvider : AbstractWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // super comes first so the base schedules periodic updates before any branch can return
        // early.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        appWidgetIds.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.widget_medium)

            // no city chosen: lead to cities list or settings
            val cityId = WeatherApp.prefs.widgetCityId
            // Zero means no widget city is set. The tap leads to adding a city when the city list
            // is empty, otherwise to settings where one can be chosen.
            if (cityId == 0L) {
                fillEmpty(views)
                if (WeatherApp.prefs.allCityIds.isEmpty()) {
                    views.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_no_city))
                    val intent = Intent(context, ManageCitiesActivity::class.java)
                    val stackBuilder = TaskStackBuilder.create(context)
                    // Gives the opened activity its declared parent stack, so Back stays inside
                    // the app.
                    stackBuilder.addNextIntentWithParentStack(intent)
                    // The per-widget request code keeps each widget's PendingIntent distinct from
                    // the others.
                    views.setOnClickPendingIntent(R.id.widgetRoot, stackBuilder.getPendingIntent(widgetId, PendingIntent.FLAG_UPDATE_CURRENT))
                } else {
                    views.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_no_city_chosen))
                    val intent = Intent(context, SettingsActivity::class.java)
                    val stackBuilder = TaskStackBuilder.create(context)
                    stackBuilder.addNextIntentWithParentStack(intent)
                    views.setOnClickPendingIntent(R.id.widgetRoot, stackBuilder.getPendingIntent(widgetId, PendingIntent.FLAG_UPDATE_CURRENT))
                }
                appWidgetManager.updateAppWidget(widgetId, views)
                // Skips only this id; the loop goes on with the rest.
                return@forEach
            }
            // Assigned before loading data, so tapping the widget opens MainActivity in the error
            // states too.
            views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, widgetId, Intent(context, MainActivity::class.java), 0))

            // load data or show error
            val curWeatherData = WeatherApp.prefs.getWeather(cityId)
            // With no cached current weather, the city line shows an error and all other fields
            // are blanked.
            if (curWeatherData == null) {
                views.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_loading_weather))
                fillEmpty(views)
                appWidgetManager.updateAppWidget(widgetId, views)
                return@forEach
            }
            val forecast = WeatherApp.prefs.getForecast(cityId)
            // Sunrise and sunset need the forecast, so a missing forecast is treated as an error
            // even when current weather exists.
            if (forecast == null) {
                views.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_loading_forecast))
                fillEmpty(views)
                appWidgetManager.updateAppWidget(widgetId, views)
                return@forEach
            }
            views.setViewVisibility(R.id.ibWidgetRefresh, View.VISIBLE)
            // Request code UPDATE_WIDGET_RC and the same Intent are shared with the large widget,
            // so all refresh buttons map to one PendingIntent.
            views.setOnClickPendingIntent(R.id.ibWidgetRefresh, PendingIntent.getBroadcast(context, UPDATE_WIDGET_RC, Intent(context, UpdateWidgetReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
            // fill cur weather
            views.setImageViewResource(R.id.ivWidgetBg, curWeatherData.getLineResId())
            views.setTextViewText(R.id.tvWidgetCity, curWeatherData.getCity())
            // Formats the stored epoch-millisecond update time as a medium date and short time.
            views.setTextViewText(R.id.tvWidgetLastUpdate,
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                            .format(Date().apply { time = WeatherApp.prefs.lastWidgetUpdate }))
            views.setImageViewResource(R.id.ivWidgetIcon, curWeatherData.getIconResId())
            views.setTextViewText(R.id.tvWidgetTemperature, curWeatherData.getFormattedTemperature(context))
            views.setTextViewText(R.id.tvWidgetPressure, curWeatherData.getFormattedPressure(context))
            views.setTextViewText(R.id.tvWidgetWind, curWeatherData.getFormattedWindInfo(context))
            views.setTextViewText(R.id.tvWidgetHumidity, curWeatherData.getFormattedHumidity(context))
            views.setTextViewText(R.id.tvWidgetVisibility, curWeatherData.getFormattedVisibility(context))
            views.setTextViewText(R.id.tvWidgetSunrise, forecast.getFormattedSunrise())
            views.setTextViewText(R.id.tvWidgetSunset, forecast.getFormattedSunset())

            // Each id gets its own RemoteViews, sent only after all of its fields are set.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Blanks every detail field and hides refresh, but leaves tvWidgetCity for the caller to fill
     * with a message.
     */
    private fun fillEmpty(remoteViews: RemoteViews) {
        remoteViews.setImageViewResource(R.id.ivWidgetBg, R.drawable.day_sunny)
        remoteViews.setTextViewText(R.id.tvWidgetLastUpdate, "")
        remoteViews.setImageViewBitmap(R.id.ivWidgetIcon, null)
        remoteViews.setTextViewText(R.id.tvWidgetTemperature, "")
        remoteViews.setTextViewText(R.id.tvWidgetPressure, "")
        remoteViews.setTextViewText(R.id.tvWidgetWind, "")
        remoteViews.setTextViewText(R.id.tvWidgetHumidity, "")
        remoteViews.setTextViewText(R.id.tvWidgetVisibility, "")
        remoteViews.setTextViewText(R.id.tvWidgetSunrise, "")
        remoteViews.setTextViewText(R.id.tvWidgetSunset, "")
        // Only the full-data path makes the refresh button visible again.
        remoteViews.setViewVisibility(R.id.ibWidgetRefresh, View.GONE)
    }
}
