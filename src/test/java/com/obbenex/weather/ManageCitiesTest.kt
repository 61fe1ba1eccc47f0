/*
 * Exercises the city list in ManageCitiesActivity. Rows are read from the laid-out ListView, new
 * cities come back from SearchCityActivity as latitude and longitude extras, and removals go
 * through each row's remove button. An empty list has two rows; each added city adds rows, as the
 * row counts in addTwoCitiesThenRemoveOne show.
 */
package com.obbenex.weather

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.obbenex.weather.activities.ManageCitiesActivity
import com.obbenex.weather.activities.SearchCityActivity
import com.obbenex.weather.app.CURRENT_WEATHER_NOTIFICATION_ID
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManageCitiesTest {

    private fun rows(activity: ManageCitiesActivity) = activity.findViewById<ListView>(R.id.lvCities).laidOut()

    /**
     * Clicks the last row, which is expected to open SearchCityActivity for result, then delivers
     * coordinates as that result. The weather fetch is asynchronous, so it waits until the row
     * count reaches rowsAfter.
     */
    private fun addFromSearch(activity: ManageCitiesActivity, lat: Double, lon: Double, rowsAfter: Int) {
        val list = rows(activity)
        list.performItemClick(null, list.adapter.count - 1, 0)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SearchCityActivity::class.java.name, started.intent.component!!.className)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("latitude", lat).putExtra("longitude", lon))
        awaitMain { rows(activity).adapter.count == rowsAfter }
    }

    @Test
    fun addTwoCitiesThenRemoveOne() {
        WeatherStub.server
        val activity = Robolectric.buildActivity(ManageCitiesActivity::class.java).setup().get()
        assertEquals(2, rows(activity).adapter.count)
        addFromSearch(activity, 51.5, -0.1, 4)
        // location row, London, ad row, Paris, add-city row
        addFromSearch(activity, 48.9, 2.3, 5)
        assertEquals(listOf(LONDON, PARIS), prefs.cityIds)
        // takeIf returns null when the headline is hidden, and its text then becomes the string
        // "null", so a hidden ad fails the check.
        assertEquals("Ad: weather everywhere", rows(activity).getChildAt(2).findViewById<TextView>(R.id.tvAdHeadline).takeIf { it.isShown }?.text.toString())

        // Row 1 is London; removing it leaves Paris and four rows.
        rows(activity).getChildAt(1).findViewById<View>(R.id.ibRemoveCity).performClick()
        assertEquals(listOf(PARIS), prefs.cityIds)
        assertEquals(4, rows(activity).adapter.count)
    }

    @Test
    fun aCityWithoutCachedWeatherShowsBlankAndCanBeRemoved() {
        addLondon()
        prefs.addCity(PARIS)
        val activity = Robolectric.buildActivity(ManageCitiesActivity::class.java).setup().get()
        rows(activity).getChildAt(1).findViewById<View>(R.id.ibRemoveCity).performClick()

        val parisRow = rows(activity).getChildAt(1)
        assertEquals("", parisRow.findViewById<TextView>(R.id.tvCityTime).text.toString())
        parisRow.findViewById<View>(R.id.ibRemoveCity).performClick()
        assertEquals(emptyList<Long>(), prefs.cityIds)
    }

    @Test
    fun removingTheLocationCityUpdatesTheOngoingNotification() {
        addLondon(isCurLocation = true)
        prefs.foregroundNotificationOn = true
        val activity = Robolectric.buildActivity(ManageCitiesActivity::class.java).setup().get()
        rows(activity).getChildAt(0).findViewById<View>(R.id.ibRemoveCurrentCity).performClick()

        assertEquals(false, prefs.hasLocationCity)
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(CURRENT_WEATHER_NOTIFICATION_ID)
        assertEquals("Add current location", shadowOf(notification).contentTitle)
    }
}
