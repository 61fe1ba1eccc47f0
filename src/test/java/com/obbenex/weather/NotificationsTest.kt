/*
 * Checks three notification paths: ForegroundNotificationService for the ongoing current-weather
 * notification, AlarmReceiver for the daily forecast, and OnBootCompletedBroadcastReceiver for
 * re-arming after a reboot. The notifications and alarms getters re-read the Robolectric shadows
 * on every access, so each assertion sees the latest state. forecastText inflates the posted
 * forecast RemoteViews so a text can be read by view id.
 */
package com.obbenex.weather

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.obbenex.weather.activities.ManageCitiesActivity
import com.obbenex.weather.app.CURRENT_WEATHER_NOTIFICATION_ID
import com.obbenex.weather.app.FORECAST_NOTIFICATION_ID
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.notifications.OnBootCompletedBroadcastReceiver
import com.obbenex.weather.notifications.forecast.AlarmReceiver
import com.obbenex.weather.notifications.ongoing.ForegroundNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun forecastText(id: Int): String {
        // RemoteViews.apply needs a parent, so a throwaway FrameLayout is passed.
        val view = notifications.getNotification(FORECAST_NOTIFICATION_ID).contentView.apply(context, FrameLayout(context))
        return view.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun ongoingServiceShowsTheLocationCityAndRefreshesOnItsAlarm() {
        addLondon(isCurLocation = true)
        // With refresh index 1, the service is expected to schedule exactly one repeating alarm
        // every 60 minutes, which is 3,600,000 ms.
        prefs.foregroundNotificationsRefreshIndex = 1
        val service = Robolectric.buildService(ForegroundNotificationService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(shadowOf(service).lastForegroundNotification).contentTitle.contains("London"))
        val refresh = alarms.single()
        assertEquals(60 * 60_000L, refresh.interval)

        // With the stamp reset to 0, the wait below can detect the refresh by a positive stamp.
        // The alarm's saved intent restarts the service just as the alarm would.
        prefs.lastNotificationUpdate = 0
        prefs.foregroundNotificationOn = true
        Robolectric.buildService(ForegroundNotificationService::class.java, shadowOf(refresh.operation).savedIntent)
            .create().startCommand(0, 2)
        awaitMain { prefs.lastNotificationUpdate > 0 && notifications.getNotification(CURRENT_WEATHER_NOTIFICATION_ID) != null }
    }

    @Test
    fun dailyAlarmPostsTodaysForecastOrAnAddLocationPrompt() {
        // AlarmReceiver is called directly. Afterwards exactly one alarm is expected, and it
        // targets AlarmReceiver.
        WeatherApp.notifAlarmManger.setAlarm()
        shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        AlarmReceiver().onReceive(context, Intent())
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarms.single().operation).savedIntent.component!!.className)
        // With no location city, the forecast notification shows a prompt in its temperature
        // field, and tapping it opens ManageCitiesActivity.
        assertEquals("Add current location", forecastText(R.id.tvNotificationTemperature))
        val prompt = shadowOf(notifications.getNotification(FORECAST_NOTIFICATION_ID).contentIntent).savedIntent
        assertEquals(ManageCitiesActivity::class.java.name, prompt.component!!.className)

        // Once London is the location city, the same receiver fills in the city and the minimum
        // and maximum temperatures in Celsius, since no unit has been chosen.
        addLondon(isCurLocation = true)
        AlarmReceiver().onReceive(context, Intent())
        assertEquals("London", forecastText(R.id.tvNotificationCity))
        assertTrue(forecastText(R.id.tvNotificationTempMin).endsWith("°C"))
        assertTrue(forecastText(R.id.tvNotificationTempMax).endsWith("°C"))
    }

    @Test
    fun bootSetsTheAlarmsAgain() {
        prefs.areNotificationsOn = true
        prefs.notificationsHour = 8
        prefs.foregroundNotificationOn = true
        OnBootCompletedBroadcastReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))

        val targets = alarms.map { shadowOf(it.operation).savedIntent.component!!.className }
        assertEquals(listOf(AlarmReceiver::class.java.name, AlarmReceiver::class.java.name), targets)
        assertEquals(ForegroundNotificationService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
    }
}
