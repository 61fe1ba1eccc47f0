/*
 * Restores scheduled work when a broadcast arrives. If notifications are on, it reschedules the
 * repeating forecast alarm at the stored hour and minute. It then starts the foreground
 * notification service if that is enabled, and re-arms the stored alarm if it is enabled.
 */
package com.obbenex.weather.notifications

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.notifications.forecast.AlarmHelper
import com.obbenex.weather.notifications.ongoing.startForegroundNotificationServiceIfEnabled

class OnBootCompletedBroadcastReceiver : BroadcastReceiver() {

    /**
     * The intent's action is not checked, so any broadcast delivered to this receiver runs the
     * same restore steps.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (WeatherApp.prefs.areNotificationsOn) {
            AlarmHelper.scheduleRepeatingAlarm(
                context,
                WeatherApp.prefs.notificationsHour,
                WeatherApp.prefs.notificationsMinute
            )
        }

        val appContext = context.applicationContext
        appContext.startForegroundNotificationServiceIfEnabled()

        val alarm = WeatherApp.notifAlarmManger.alarm
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // set recomputes the next firing time from the stored hour and minute, so an alarm time
        // that passed while the device was off moves to the next day.
        if (alarm.isEnabled()) {
            alarm.set(context, alarmManager)
        }
    }
}
