package com.obbenex.weather.notifications.ongoing

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.obbenex.weather.R
import com.obbenex.weather.activities.MainActivity
import com.obbenex.weather.activities.ManageCitiesActivity
import com.obbenex.weather.app.CURRENT_WEATHER_CHANNEL_ID
import com.obbenex.weather.app.CURRENT_WEATHER_NOTIFICATION_ID
import com.obbenex.weather.app.CURRENT_WEATHER_PENDING_INTENT_RC
import com.obbenex.weather.app.Prefs
import com.obbenex.weather.app.UPDATE_WIDGET_RC
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.getRefreshIntervals
import com.obbenex.weather.app.updateCurrentWeatherNotification
import com.obbenex.weather.http.refreshCityWeather
import com.obbenex.weather.receivers.UpdateWidgetReceiver
import org.jetbrains.anko.doAsync

private const val ACTION_REFRESH = "com.obbenex.weather.action.REFRESH_CURRENT_WEATHER"

fun Context.startForegroundNotificationService() {
    ContextCompat.startForegroundService(this, Intent(this, ForegroundNotificationService::class.java))
}

fun Context.stopForegroundNotificationService() {
    stopService(Intent(this, ForegroundNotificationService::class.java))
}

fun Context.startForegroundNotificationServiceIfEnabled() {
    if (WeatherApp.prefs.foregroundNotificationOn) startForegroundNotificationService()
}

fun Context.scheduleWidgetUpdates() {
    repeatEvery(WeatherApp.prefs.widgetRefreshIndex, widgetUpdateIntent())
}

fun Context.cancelWidgetUpdates() {
    alarmManager().cancel(widgetUpdateIntent())
}

private fun Context.alarmManager() = getSystemService(Context.ALARM_SERVICE) as AlarmManager

/**
 * A repeating alarm every getRefreshIntervals()[refreshIndex] minutes, the first one interval away.
 */
private fun Context.repeatEvery(refreshIndex: Int, operation: PendingIntent) {
    val interval = getRefreshIntervals()[refreshIndex] * Prefs.MINUTE_MS
    alarmManager().setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, operation)
}

private fun Context.widgetUpdateIntent() = PendingIntent.getBroadcast(
    this, UPDATE_WIDGET_RC, Intent(this, UpdateWidgetReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT
)

private fun Context.refreshIntent() = PendingIntent.getService(
    this, CURRENT_WEATHER_PENDING_INTENT_RC,
    Intent(this, ForegroundNotificationService::class.java).setAction(ACTION_REFRESH),
    PendingIntent.FLAG_UPDATE_CURRENT
)

/**
 * The location city's cached weather, or a prompt to add the location when there is none.
 */
fun buildNotification(context: Context): Notification {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
            CURRENT_WEATHER_CHANNEL_ID,
            context.getString(R.string.current_weather_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
    val builder = NotificationCompat.Builder(context, CURRENT_WEATHER_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
    val weather = WeatherApp.prefs.getWeather(WeatherApp.prefs.curLocationCityId)
    if (weather == null) {
        builder.setContentTitle(context.getString(R.string.add_current_location))
            .setContentIntent(PendingIntent.getActivity(context, CURRENT_WEATHER_PENDING_INTENT_RC,
                Intent(context, ManageCitiesActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
    } else {
        builder.setContentTitle(weather.getFormattedTemperature(context) + "  " + weather.getCity())
            .setContentText(weather.weatherDescription)
            .setContentIntent(PendingIntent.getActivity(context, CURRENT_WEATHER_PENDING_INTENT_RC,
                Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
    }
    return builder.build()
}

/**
 * Keeps the current-weather notification up and refreshes it every chosen interval.
 */
class ForegroundNotificationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(CURRENT_WEATHER_NOTIFICATION_ID, buildNotification(this))
        if (intent?.action == ACTION_REFRESH) {
            doAsync {
                val prefs = WeatherApp.prefs
                if (prefs.hasLocationCity && refreshCityWeather(prefs.curLocationCityId, false)) {
                    prefs.lastNotificationUpdate = System.currentTimeMillis()
                }
                updateCurrentWeatherNotification()
            }
        } else {
            repeatEvery(WeatherApp.prefs.foregroundNotificationsRefreshIndex, refreshIntent())
        }
        return START_STICKY
    }

    override fun onDestroy() {
        alarmManager().cancel(refreshIntent())
        super.onDestroy()
    }
}
