/*
 * Drives SettingsActivity: the unit and widget choosers are alert dialogs answered through pick,
 * plus the ongoing and daily notification switches and the time picker. Each test checks the
 * stored value in prefs, the label on screen and, where relevant, the service or alarm seen
 * through Robolectric shadows.
 */
package com.obbenex.weather

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.obbenex.weather.activities.SettingsActivity
import com.obbenex.weather.app.TemperatureUnit
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.notifications.forecast.AlarmReceiver
import com.obbenex.weather.notifications.ongoing.ForegroundNotificationService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * The button opens a list dialog; index is the row clicked in the most recent alert dialog.
     */
    private fun pick(button: View, index: Int) {
        button.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(index)
    }

    @Test
    fun unitChoicesAreStoredAndShown() {
        val settings = open()
        // Row 1 of the temperature chooser is expected to be Fahrenheit, and its label is expected
        // to update at once.
        pick(settings.findViewById(R.id.bTemperatureUnit), 1)
        assertEquals(TemperatureUnit.Fahrenheit, prefs.tempUnit)
        assertEquals("Fahrenheit", settings.findViewById<TextView>(R.id.tvTemperatureUnit).text)
    }

    @Test
    fun ongoingSwitchStartsAndStopsTheService() {
        val settings = open()
        val switch = settings.findViewById<Switch>(R.id.swForegroundNotification)
        switch.isChecked = true
        assertEquals(ForegroundNotificationService::class.java.name, shadowOf(settings.application).nextStartedService.component!!.className)
        switch.isChecked = false
        assertEquals(false, prefs.foregroundNotificationOn)
        assertEquals(ForegroundNotificationService::class.java.name, shadowOf(settings.application).nextStoppedService.component!!.className)
    }

    @Test
    fun dailyTimeIsScheduledOnBack() {
        val settings = open()
        settings.findViewById<Switch>(R.id.swDailyNotifications).isChecked = true
        settings.findViewById<View>(R.id.bDailyNotificationTime).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("07:30", settings.findViewById<TextView>(R.id.tvDailyNotificationTimeValue).text)
        settings.onBackPressed()

        assertEquals(true, prefs.areNotificationsOn)
        val alarm = shadowOf(settings.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        val time = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, time.get(Calendar.MINUTE))
    }

    @Test
    fun widgetCityAndIntervalAreStored() {
        addLondon()
        val settings = open()
        pick(settings.findViewById(R.id.bWidgetCity), 1)
        assertEquals(LONDON, prefs.widgetCityId)
        assertEquals("London", settings.findViewById<TextView>(R.id.tvWidgetLocation).text)
        pick(settings.findViewById(R.id.bWidgetUpdateInterval), 3)
        assertEquals(3, prefs.widgetRefreshIndex)
        assertEquals("3 hours", settings.findViewById<TextView>(R.id.tvWidgetRefreshInterval).text)
    }
}
