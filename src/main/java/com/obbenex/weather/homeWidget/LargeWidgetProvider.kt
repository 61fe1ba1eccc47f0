/*
 * Draws the large widget with current weather, sunrise and sunset, and up to five daily forecast
 * rows, all read from cached data in WeatherApp.prefs. Every widget id shows the same city,
 * prefs.widgetCityId, but gets its own click PendingIntent keyed by its id. Each id ends in one of
 * three states: a prompt when no city is chosen, an error when cached data is missing, or the full
 * view. For the full view, the forecast list is folded into per-day summaries by city-local day
 * and written into five fixed slots.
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
import com.obbenex.weather.adapterDelegates.DayWeather
import com.obbenex.weather.app.UPDATE_WIDGET_RC
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.cityTime
import com.obbenex.weather.app.sameDay
import com.obbenex.weather.receivers.UpdateWidgetReceiver
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * Shows:
 * - lots of details for one city
 */
class LargeWidgetProvider : AbstractWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // super runs first so that periodic updates are scheduled even when a branch below returns
        // early.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        appWidgetIds.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.widget_large)

            // no city chosen: lead to cities list or settings
            val cityId = WeatherApp.prefs.widgetCityId
            // A zero id is treated as no city chosen. The tap target depends on whether any city
            // exists: with none it opens ManageCitiesActivity, otherwise SettingsActivity.
            if (cityId == 0L) {
                fillEmpty(views)
                if (WeatherApp.prefs.allCityIds.isEmpty()) {
                    views.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_no_city))
                    val intent = Intent(context, ManageCitiesActivity::class.java)
                    val stackBuilder = TaskStackBuilder.create(context)
                    // Builds a back stack from the activity's declared parents, so Back from the
                    // opened screen leads to its parent and not out of the app.
                    stackBuilder.addNextIntentWithParentStack(intent)
                    // Using the widget id as request code keeps one PendingIntent per widget.
                    // FLAG_UPDATE_CURRENT reuses an existing one and replaces its extras.
                    views.setOnClickPendingIntent(R.id.widgetRoot, stackBuilder.getPendingIntent(widgetId, PendingIntent.FLAG_UPDATE_CURRENT))
                } else {
                    views.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_no_city_chosen))
                    val intent = Intent(context, SettingsActivity::class.java)
                    val stackBuilder = TaskStackBuilder.create(context)
                    stackBuilder.addNextIntentWithParentStack(intent)
                    views.setOnClickPendingIntent(R.id.widgetRoot, stackBuilder.getPendingIntent(widgetId, PendingIntent.FLAG_UPDATE_CURRENT))
                }
                appWidgetManager.updateAppWidget(widgetId, views)
                // Acts like continue: only this widget is finished, and the remaining ids are
                // still drawn.
                return@forEach
            }
            // Set before the data checks, so the error states below still open MainActivity when
            // tapped.
            views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, widgetId, Intent(context, MainActivity::class.java), 0))

            // load data or show error
            val curWeatherData = WeatherApp.prefs.getWeather(cityId)
            // Missing current weather shows an error text. fillEmpty blanks the other fields and
            // hides the refresh button.
            if (curWeatherData == null) {
                views.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_loading_weather))
                fillEmpty(views)
                appWidgetManager.updateAppWidget(widgetId, views)
                return@forEach
            }
            val forecast = WeatherApp.prefs.getForecast(cityId)
            // The forecast is required as well, because sunrise, sunset and the day rows all come
            // from it.
            if (forecast == null) {
                views.setTextViewText(R.id.tvWidgetCity, context.getString(R.string.widget_error_loading_forecast))
                fillEmpty(views)
                appWidgetManager.updateAppWidget(widgetId, views)
                return@forEach
            }
            views.setViewVisibility(R.id.ibWidgetRefresh, View.VISIBLE)
            // Fixed request code UPDATE_WIDGET_RC and an identical Intent make all refresh buttons,
            // in both sizes, share one PendingIntent.
            views.setOnClickPendingIntent(R.id.ibWidgetRefresh, PendingIntent.getBroadcast(context, UPDATE_WIDGET_RC, Intent(context, UpdateWidgetReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
            // fill cur weather
            views.setImageViewResource(R.id.ivWidgetBg, curWeatherData.getBgResId())
            views.setTextViewText(R.id.tvWidgetCity, curWeatherData.getCity())
            // lastWidgetUpdate is read as epoch milliseconds and shown with a medium date and
            // short time in the default locale.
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
            // group weather by days as in forecast result
            val currentDay = cityTime(forecast.list.first().timestamp, forecast.city.timezoneMs)
            val dayWeatherList = arrayListOf<DayWeather>()
            // The accumulators are seeded from entry 0. Index 0 then folds into the same values
            // again, since it falls on currentDay.
            var tempMax = forecast.list.first().temperature
            var tempMin = forecast.list.first().temperature
            var dayWeatherIconResId = forecast.getWeatherConditionIconResIdAt(0)
            // Example, in city-local times: Mon 21:00 at 10, Tue 00:00 at 8, Tue 12:00 at 15. Mon
            // closes as 10 | 10 with entry 0's icon. Tue starts at 8 | 8, then its 12:00 entry
            // raises the max to 15 and sets the midday icon.
            forecast.list.forEachIndexed { index, forecastWeatherData ->
                val localDateTime = cityTime(forecastWeatherData.timestamp, forecast.city.timezoneMs)
                if (localDateTime.sameDay(currentDay)) { // collect min/max and icon
                    if (tempMax < forecastWeatherData.temperature) tempMax = forecastWeatherData.temperature
                    if (tempMin > forecastWeatherData.temperature) tempMin = forecastWeatherData.temperature
                    // icon at daytime
                    localDateTime[Calendar.HOUR_OF_DAY].let {
                        // Hours 11 to 13 inclusive count as midday. A later matching entry
                        // overrides an earlier one, and a day with no midday entry keeps the icon
                        // from its first entry.
                        if (it in 11..13) dayWeatherIconResId = forecast.getWeatherConditionIconResIdAt(index, true)
                    }
                } else { // daily result
                    // The clone is needed because currentDay is moved on the next line. Without
                    // it, every DayWeather would share one Calendar holding the last day.
                    dayWeatherList.add(DayWeather(currentDay.clone() as Calendar,
                            false, dayWeatherIconResId, tempMin, tempMax))
                    // currentDay moves to this entry's own time, and this entry starts the new
                    // day's min, max and icon.
                    currentDay.timeInMillis = localDateTime.timeInMillis
                    tempMin = forecastWeatherData.temperature
                    tempMax = forecastWeatherData.temperature
                    dayWeatherIconResId = forecast.getWeatherConditionIconResIdAt(index, true)
                }
            }
            // last day
            dayWeatherList.add(DayWeather(currentDay.clone() as Calendar,
                    false, dayWeatherIconResId, tempMin, tempMax))
            // fill forecast
            dayWeatherList.forEachIndexed { index, dayWeather ->
                if (index < 5) {
                    // Only the first five days have slots. Extra days are ignored, and with fewer
                    // than five the unused slots are not set here.
                    val dayTitle = WeatherApp.prefs.formatShortDay(dayWeather.calendar)
                    // The minimum and maximum are each formatted through prefs and joined as min,
                    // then " | ", then max.
                    val dayTemperature = WeatherApp.prefs.formatTemp(context, dayWeather.tempMin) + " | " +
                            WeatherApp.prefs.formatTemp(context, dayWeather.tempMax)
                    val iconResId = dayWeather.iconResId
                    // Maps a list position to that slot's fixed view ids. The else branch is
                    // reached only for index 4 because of the guard above.
                    val (tvResId, ivResId, tvTempId) = when (index) {
                        0 -> Triple(R.id.tvWidgetDay0, R.id.ivWidgetDay0, R.id.tvWidgetDay0Temp)
                        1 -> Triple(R.id.tvWidgetDay1, R.id.ivWidgetDay1, R.id.tvWidgetDay1Temp)
                        2 -> Triple(R.id.tvWidgetDay2, R.id.ivWidgetDay2, R.id.tvWidgetDay2Temp)
                        3 -> Triple(R.id.tvWidgetDay3, R.id.ivWidgetDay3, R.id.tvWidgetDay3Temp)
                        else -> Triple(R.id.tvWidgetDay4, R.id.ivWidgetDay4, R.id.tvWidgetDay4Temp)
                    }
                    views.setTextViewText(tvResId, dayTitle)
                    views.setImageViewResource(ivResId, iconResId)
                    views.setTextViewText(tvTempId, dayTemperature)
                }
            }

            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Resets every data field except tvWidgetCity, which the caller sets afterwards. The
     * background falls back to the sunny drawable, and null bitmaps clear the icons.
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
        remoteViews.setTextViewText(R.id.tvWidgetDay0, "")
        remoteViews.setTextViewText(R.id.tvWidgetDay0Temp, "")
        remoteViews.setImageViewBitmap(R.id.ivWidgetDay0, null)
        remoteViews.setTextViewText(R.id.tvWidgetDay1, "")
        remoteViews.setTextViewText(R.id.tvWidgetDay1Temp, "")
        remoteViews.setImageViewBitmap(R.id.ivWidgetDay1, null)
        remoteViews.setTextViewText(R.id.tvWidgetDay2, "")
        remoteViews.setTextViewText(R.id.tvWidgetDay2Temp, "")
        remoteViews.setImageViewBitmap(R.id.ivWidgetDay2, null)
        remoteViews.setTextViewText(R.id.tvWidgetDay3, "")
        remoteViews.setTextViewText(R.id.tvWidgetDay3Temp, "")
        remoteViews.setImageViewBitmap(R.id.ivWidgetDay3, null)
        remoteViews.setTextViewText(R.id.tvWidgetDay4, "")
        remoteViews.setTextViewText(R.id.tvWidgetDay4Temp, "")
        remoteViews.setImageViewBitmap(R.id.ivWidgetDay4, null)
        // The refresh button is made visible again only on the full-data path.
        remoteViews.setViewVisibility(R.id.ibWidgetRefresh, View.GONE)
    }
}
