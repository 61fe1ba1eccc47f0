/*
 * Creates home-screen widgets for the three providers through the shadow AppWidgetManager and
 * reads the views they render. The widget city comes from prefs as seeded by addLondon. tapTarget
 * clicks widgetRoot and returns the class of the activity started. The alarms getter re-reads the
 * scheduled alarms on every access.
 */
package com.obbenex.weather

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obbenex.weather.activities.ManageCitiesActivity
import com.obbenex.weather.activities.SettingsActivity
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.homeWidget.LargeWidgetProvider
import com.obbenex.weather.homeWidget.MediumWidgetProvider
import com.obbenex.weather.homeWidget.SmallWidgetProvider
import com.obbenex.weather.notifications.ongoing.scheduleWidgetUpdates
import com.obbenex.weather.receivers.UpdateWidgetReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun tapTarget(view: View): String {
        view.findViewById<View>(R.id.widgetRoot).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className
    }

    @Test
    fun eachSizeShowsTheWidgetCitysCachedWeather() {
        addLondon(isCurLocation = true)
        val small = widgets.getViewFor(widgets.createWidget(SmallWidgetProvider::class.java, R.layout.widget_small))
        val medium = widgets.getViewFor(widgets.createWidget(MediumWidgetProvider::class.java, R.layout.widget_medium))
        val large = widgets.getViewFor(widgets.createWidget(LargeWidgetProvider::class.java, R.layout.widget_large))

        assertTrue(small.text(R.id.tvWidgetCity).endsWith("London"))
        assertTrue(small.text(R.id.tvWidgetTempMin).endsWith("°C"))
        assertEquals("London", medium.text(R.id.tvWidgetCity))
        assertTrue(medium.text(R.id.tvWidgetPressure).endsWith("hPa"))
        for (id in listOf(R.id.tvWidgetDay0, R.id.tvWidgetDay4)) assertTrue(large.text(id).isNotEmpty())
        assertTrue(large.text(R.id.tvWidgetDay4Temp).contains(" | "))
        assertTrue(alarms.isNotEmpty())
    }

    @Test
    fun withoutAWidgetCityTheyPromptAndTheTapLeadsToTheFix() {
        val empty = widgets.getViewFor(widgets.createWidget(MediumWidgetProvider::class.java, R.layout.widget_medium))
        assertEquals("Add a city", empty.text(R.id.tvWidgetCity))
        assertEquals(ManageCitiesActivity::class.java.name, tapTarget(empty))

        addLondon()
        val unchosen = widgets.createWidgets(SmallWidgetProvider::class.java, R.layout.widget_small, 2).map { widgets.getViewFor(it) }
        for (view in unchosen) assertEquals("Choose the widget city in Settings", view.text(R.id.tvWidgetCity))
        assertEquals(SettingsActivity::class.java.name, tapTarget(unchosen[1]))
    }

    @Test
    fun refreshFetchesAndRedraws() {
        addLondon(isCurLocation = true)
        val id = widgets.createWidget(LargeWidgetProvider::class.java, R.layout.widget_large)
        prefs.lastWidgetUpdate = 0
        context.sendBroadcast(Intent(context, UpdateWidgetReceiver::class.java))
        awaitMain { prefs.lastWidgetUpdate > 0 }
        awaitMain { widgets.getViewFor(id).text(R.id.tvWidgetLastUpdate).isNotEmpty() }
    }

    @Test
    fun updatesStopOnlyWhenTheLastWidgetGoes() {
        context.scheduleWidgetUpdates()
        LargeWidgetProvider().onDisabled(context)
        assertTrue(alarms.isEmpty())

        widgets.createWidget(SmallWidgetProvider::class.java, R.layout.widget_small)
        MediumWidgetProvider().onDisabled(context)
        assertTrue(alarms.isNotEmpty())
    }
}
