/*
 * Posts the daily forecast notification when the alarm broadcast arrives, then re-arms the alarm
 * for the next day. On Android O and later it first registers the forecast channel. It builds a
 * notification around a custom RemoteViews filled from the cached weather and forecast of the
 * current-location city. Without cached weather, a tap opens ManageCitiesActivity and the view
 * prompts the user to add the current location. Otherwise a tap opens MainActivity and the view
 * shows icon, temperatures, description, city and the day's min and max.
 */
package com.obbenex.weather.notifications.forecast

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.obbenex.weather.R
import com.obbenex.weather.activities.MainActivity
import com.obbenex.weather.activities.ManageCitiesActivity
import com.obbenex.weather.app.FORECAST_CHANNEL_ID
import com.obbenex.weather.app.FORECAST_NOTIFICATION_ID
import com.obbenex.weather.app.FORECAST_PENDING_INTENT_RC
import com.obbenex.weather.app.TemperatureUnit
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.cityTime
import com.obbenex.weather.app.sameDay
import com.obbenex.weather.data.CurWeatherData
import com.obbenex.weather.data.Forecast

import java.util.Calendar

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel that already exists with the same id leaves it unchanged, so this
        // runs safely on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                FORECAST_CHANNEL_ID,
                context.getString(R.string.forecast_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.forecast_channel_description)
                enableLights(true)
                lightColor = Color.BLUE
            }
            notificationManager.createNotificationChannel(channel)
        }

        val builder =
            NotificationCompat.Builder(context, FORECAST_CHANNEL_ID).apply {
                // Priority and sound here apply before Android O; from O on, the channel's
                // importance governs instead.
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
                setAutoCancel(true)
                setWhen(System.currentTimeMillis())
                setSmallIcon(R.drawable.ic_notification)
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
        val customNotificationView =
            RemoteViews(context.packageName, R.layout.notification_forecast)
        builder.setCustomContentView(customNotificationView)

        // When no current-location city is set or nothing is cached for it, data is null and the
        // add-location path below is used.
        val curLocationCityId = WeatherApp.prefs.curLocationCityId
        val data: CurWeatherData? = WeatherApp.prefs.getWeather(curLocationCityId)
        if (data == null) {
            val mgIntent = Intent(context, ManageCitiesActivity::class.java)
            val mgPendingIntent = TaskStackBuilder.create(context).run {
                addNextIntentWithParentStack(mgIntent)
                // Both tap targets share FORECAST_PENDING_INTENT_RC, but their intents name
                // different activities.
                getPendingIntent(FORECAST_PENDING_INTENT_RC, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            builder.setContentIntent(mgPendingIntent)
        } else {
            val mainActivityIntent = Intent(context, MainActivity::class.java)
            val mainPendingIntent = PendingIntent.getActivity(
                context, FORECAST_PENDING_INTENT_RC, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.setContentIntent(mainPendingIntent)
        }

        val notification = builder.build()

        if (data != null) {
            customNotificationView.setImageViewResource(R.id.ivNotificationBg, data.getLineResId())
            customNotificationView.setImageViewResource(R.id.ivNotificationIcon, data.getIconResId())

            val temp = data.getFormattedTemperature(context)
            val feelsLike = context.getString(
                R.string.notification_feels_like,
                data.getFormattedFeelsLikeTemperature(context)
            )
            customNotificationView.setTextViewText(R.id.tvNotificationTemperature, temp)
            // The temperature uses 32sp here, while the longer add-location prompt below uses 18sp
            // in the same view.
            customNotificationView.setTextViewTextSize(
                R.id.tvNotificationTemperature,
                TypedValue.COMPLEX_UNIT_SP,
                32F
            )
            customNotificationView.setTextViewText(R.id.tvNotificationFeelsLike, feelsLike)

            customNotificationView.setTextViewText(
                R.id.tvNotificationWeatherDescription,
                data.weatherDescription.capitalize()
            )
            customNotificationView.setTextViewText(R.id.tvNotificationCity, data.getCity())

            // A missing forecast only blanks min and max; the current-weather fields stay filled.
            val forecast: Forecast? = WeatherApp.prefs.getForecast(curLocationCityId)
            if (forecast == null) {
                customNotificationView.setTextViewText(R.id.tvNotificationTempMin, "")
                customNotificationView.setTextViewText(R.id.tvNotificationTempMax, "")
            } else {
                // setup min max
                val firstDay: Calendar = cityTime(forecast.list[0].timestamp,
                    forecast.city.timezoneMs)
                // As in the widget, the current temperature seeds min and max alongside the first
                // forecast entry. Example: current 10, entries 12, 8 and 15 on the first day give
                // min 8 and max 15.
                var min = minOf(
                    forecast.list[0].temperature,
                    data.main.temp
                )
                var max = maxOf(
                    forecast.list[0].temperature,
                    data.main.temp
                )
                var i = 0
                // Stops at the first entry whose city-local date differs from that of entry 0.
                while (cityTime(forecast.list[i].timestamp,
                        forecast.city.timezoneMs).sameDay(firstDay)
                ) {
                    val res = forecast.list[i]
                    if (max < res.temperature) {
                        max = res.temperature
                    }
                    if (min > res.temperature) {
                        min = res.temperature
                    }
                    i++
                }

                // check if temp unit is other than Kelvin
                val withUnit = WeatherApp.prefs.tempUnit != TemperatureUnit.Kelvin

                customNotificationView.setTextViewText(
                    R.id.tvNotificationTempMin,
                    WeatherApp.prefs.formatTemp(context, min, withUnit)
                )

                customNotificationView.setTextViewText(
                    R.id.tvNotificationTempMax,
                    WeatherApp.prefs.formatTemp(context, max, withUnit)
                )
            }
        } else {
            customNotificationView.setImageViewResource(R.id.ivNotificationIcon, R.drawable.ic_add_location)
            customNotificationView.setTextViewText(R.id.tvNotificationTemperature, context.getString(R.string.add_current_location))
            customNotificationView.setTextViewTextSize(R.id.tvNotificationTemperature, TypedValue.COMPLEX_UNIT_SP, 18F)

            customNotificationView.setTextViewText(
                R.id.tvNotificationWeatherDescription,
                ""
            )
            customNotificationView.setTextViewText(R.id.tvNotificationCity, "")
            customNotificationView.setTextViewText(R.id.tvNotificationTempMax, "")
            customNotificationView.setTextViewText(R.id.tvNotificationTempMin, "")
            // The feels-like line is hidden because the temperature slot holds the add-location
            // prompt instead of a reading.
            customNotificationView.setViewVisibility(R.id.tvNotificationFeelsLike, View.GONE)
        }

        // The fixed notification id makes each day's notification replace the previous one rather
        // than stack.
        notificationManager.notify(FORECAST_NOTIFICATION_ID, notification)

        // The alarm is set for one time only, so the next day's is set here while it is enabled.
        WeatherApp.notifAlarmManger.alarm.set(context, context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    }
}
