package com.hodoz.drinkwaterreminder.notifications

import android.app.AlarmManager
import android.content.Context
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.notifications.forecast.AlarmData

/**
 * Sets, moves and cancels the daily forecast alarm, all through one AlarmData.
 */
class NotifAlarmManger {
    val alarm = AlarmData()

    private val context: Context get() = WeatherApp.app

    private val alarmManager get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun setAlarmTime(hour: Int, minute: Int) = alarm.setTime(hour, minute)

    fun setAlarm() = alarm.setEnabled(context, alarmManager, true)

    fun cancelAlarm() = alarm.setEnabled(context, alarmManager, false)
}
