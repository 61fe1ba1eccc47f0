/*
 * Holds one daily alarm whose time and enabled flag are loaded from preferences and written back
 * on change. getNext computes the next firing moment, set passes it to AlarmManager through
 * setAlarm, and cancel removes the broadcast to AlarmReceiver. AlarmReceiver calls set again after
 * each firing, which makes the alarm repeat daily.
 */
package com.obbenex.weather.notifications.forecast

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.obbenex.weather.activities.MainActivity
import com.obbenex.weather.app.WeatherApp

import java.util.Calendar
import java.util.Date

/**
 * The two request codes differ so that the alarm broadcast and the clock-info activity intent
 * never resolve to the same PendingIntent.
 */
const val ALARM_PENDING_INTENT_RC = 131

const val ALARM_CLOCK_INFO_PENDING_INTENT_RC = 132

class AlarmData {
    /**
     * getNext reads only the hour and minute of this calendar, so the date part of the stored
     * millis has no effect.
     */
    var time: Calendar = Calendar.getInstance().apply {
        timeInMillis = WeatherApp.prefs.alarmTime
    }

    private var isEnabled: Boolean = WeatherApp.prefs.isAlarmEnabled

    fun isEnabled() = isEnabled

    /**
     * Returns null while disabled. Otherwise it takes today at the stored hh:mm:00 and adds days
     * until it is after now plus 10 s. Example: alarm 07:30 at 07:29:55 gives now+10s = 07:30:05,
     * so the result is tomorrow at 07:30.
     */
    fun getNext(): Calendar? {
        if (!isEnabled) {
            return null
        }
        val now = Calendar.getInstance().apply {
            timeInMillis = Date().time + 10000 // + 10,000 ms = + 10 s
        }
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, this@AlarmData.time.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, this@AlarmData.time.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0)
        }.also {
            while (now.after(it)) {
                it.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
    }

    /**
     * Only updates and persists the time; nothing is rescheduled, so callers must call set
     * afterwards for the change to take effect.
     */
    fun setTime(hour: Int, minute: Int) {
        time.set(Calendar.HOUR_OF_DAY, hour)
        time.set(Calendar.MINUTE, minute)
        WeatherApp.prefs.alarmTime = time.timeInMillis
    }

    /**
     * The pending alarm is cancelled before its preferences are removed.
     */
    fun onRemoved(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        cancel(context, alarmManager)
        WeatherApp.prefs.removeAlarm()
    }

    /**
     * The flag is persisted before scheduling, so a later restart sees the same state.
     */
    fun setEnabled(context: Context, alarmManager: AlarmManager, isEnabled: Boolean) {
        this.isEnabled = isEnabled
        WeatherApp.prefs.isAlarmEnabled = isEnabled
        if (isEnabled) {
            set(context, alarmManager)
        } else {
            cancel(context, alarmManager)
        }
    }

    fun set(context: Context, alarmManager: AlarmManager) {
        getNext()?.let {
            setAlarm(context, alarmManager, it)
        }
    }

    private fun setAlarm(context: Context, alarmManager: AlarmManager, cal: Calendar) {
        // From Lollipop on, setAlarmClock is used, with a show intent that opens MainActivity.
        // Older versions use setExact on KitKat, or plain set before it, and then broadcast
        // ALARM_CHANGED with alarmSet true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(
                    cal.timeInMillis,
                    PendingIntent.getActivity(
                        context, ALARM_CLOCK_INFO_PENDING_INTENT_RC,
                        Intent(context, MainActivity::class.java),
                        0
                    )
                ),
                getIntent(context)
            )
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.timeInMillis, getIntent(context))
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis, getIntent(context))
            }

            val intent = Intent("android.intent.action.ALARM_CHANGED").apply {
                putExtra("alarmSet", true)
            }
            context.sendBroadcast(intent)
        }
    }

    fun cancel(context: Context, alarmManager: AlarmManager) {
        // AlarmManager matches alarms by the PendingIntent's intent, which getIntent rebuilds the
        // same way on each call.
        alarmManager.cancel(getIntent(context))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val intent = Intent("android.intent.action.ALARM_CHANGED").apply {
                putExtra("alarmSet", false)
            }
            context.sendBroadcast(intent)
        }
    }

    /**
     * FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and creates a new one on each
     * call.
     */
    private fun getIntent(context: Context) =
        PendingIntent.getBroadcast(
            context, ALARM_PENDING_INTENT_RC,
            Intent(context, AlarmReceiver::class.java),
            PendingIntent.FLAG_CANCEL_CURRENT
        )

    private fun isOutsideTimeWindow(
        startH: Int, startM: Int, endH: Int, endM: Int, h: Int, m: Int
    ): Boolean {
        return (h == startH && m < startM)
                || (h == endH && m > endM)
                || (h > endH)
                || (h < startH)
    }

}
