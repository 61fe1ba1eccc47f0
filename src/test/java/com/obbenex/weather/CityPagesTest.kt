/*
 * Drives MainActivity and SearchCityActivity under Robolectric against the WeatherStub server to
 * check that each saved city gets one ViewPager2 page holding its weather list. The helpers pages
 * and pageList reach into a page: the pager's first child is an inner RecyclerView, and the view
 * holder at the given position carries that page's rvWeather list. Most tests seed cities through
 * addLondon, addParis or prefs before building the activity, so the activity starts from what is
 * already stored. awaitMain is used wherever the result arrives from background work.
 */
package com.obbenex.weather

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obbenex.weather.activities.MainActivity
import com.obbenex.weather.activities.SearchCityActivity
import com.obbenex.weather.adapterDelegates.CharacteristicWeather
import com.obbenex.weather.adapterDelegates.CurrentWeather
import com.obbenex.weather.adapterDelegates.DayWeather
import com.obbenex.weather.adapterDelegates.HourlyWeatherList
import com.obbenex.weather.adapters.WeatherAdapter
import com.obbenex.weather.app.SpeedUnit
import com.obbenex.weather.app.TemperatureUnit
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CityPagesTest {
    /**
     * Touching the lazy WeatherStub.server starts it and sets the base URL property before any
     * activity or model makes a request.
     */
    @Before
    fun server() {
        WeatherStub.server
    }

    private fun pages(main: MainActivity) = main.findViewById<ViewPager2>(R.id.vpCities)

    /**
     * The pager is laid out first so that its rows are bound; without that, the view holder lookup
     * returns null and the !! throws. index is an adapter position and defaults to the first page.
     */
    private fun pageList(main: MainActivity, index: Int = 0) =
        (pages(main).laidOut().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(index)!!
            .itemView.findViewById<RecyclerView>(R.id.rvWeather)

    @Test
    fun searchedCityGetsAPage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.bAddCity).performClick()
        // The add-city button is expected to start an activity for result with request code 201.
        // The captured intent is reused to build the search screen, so it starts with the same
        // extras.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(201, started.requestCode)
        val search = Robolectric.buildActivity(SearchCityActivity::class.java, started.intent).setup().get()
        search.findViewById<EditText>(R.id.etSearch).setText("Lon")
        val list = search.findViewById<ListView>(R.id.lvCities)
        // Matches for "Lon" arrive asynchronously, so the main looper is spun until the list shows
        // two rows.
        awaitMain { list.adapter.count == 2 }
        // Picking the first row is expected to set a result and finish the search activity.
        list.performItemClick(null, 0, 0)
        assertTrue(search.isFinishing)

        // Robolectric does not pass results between activities on its own, so the search
        // activity's result intent is handed to main by hand.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        awaitMain { pages(main).adapter!!.itemCount == 1 }
        assertEquals(listOf(LONDON), prefs.cityIds)
        assertEquals(View.GONE, main.findViewById<View>(R.id.addFirstLocationContainer).visibility)
        assertEquals("London", pageList(main).rootView.findViewById<TextView>(R.id.tvCityName).text)
    }

    @Test
    fun emptySearchFindsNothing() {
        val search = Robolectric.buildActivity(SearchCityActivity::class.java).setup().get()
        val field = search.findViewById<EditText>(R.id.etSearch)
        val list = search.findViewById<ListView>(R.id.lvCities)
        field.setText("Par")
        awaitMain { list.adapter.count == 2 }
        field.setText("  ")
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun pageShowsTodayDaysHoursAndCharacteristicsInChosenUnits() {
        addLondon()
        // The units are set after London is saved but before the activity is built, so the first
        // binding already uses Fahrenheit and km/h.
        prefs.tempUnit = TemperatureUnit.Fahrenheit
        prefs.speedUnit = SpeedUnit.KilometersPerHour
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = pageList(main)
        val items = (list.adapter as WeatherAdapter).items!!

        // The expected order is current weather, today's day row, then the hourly strip, followed
        // by at least five day rows and seven characteristics. In that order, characteristics[3]
        // is Wind.
        assertTrue(items[0] is CurrentWeather)
        assertTrue((items[1] as DayWeather).isToday)
        assertTrue(items[2] is HourlyWeatherList)
        assertTrue(items.filterIsInstance<DayWeather>().size >= 5)
        val characteristics = items.filterIsInstance<CharacteristicWeather>()
        assertEquals(listOf("Sunrise", "Sunset", "Humidity", "Wind", "Feels like", "Pressure", "Visibility"),
            characteristics.map { it.title })
        assertTrue(characteristics[3].value.endsWith("km/h"))
        assertTrue(list.rowAt(0).findViewById<TextView>(R.id.tvCurTemperature).text.endsWith("°F"))
    }

    @Test
    fun aPageReboundToACityWithoutDataShowsNoOtherCity() {
        addLondon()
        prefs.addCity(PARIS)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // header is a lambda, so each call re-reads the page after any rebinding.
        val header = { (pageList(controller.get()).parent as View).findViewById<TextView>(R.id.tvCityName).text.toString() }
        assertEquals("London", header())

        prefs.removeCity(LONDON)
        controller.pause().resume()
        assertEquals("", header())
    }

    @Test
    fun twoCitiesGiveTwoPagesAndSwipingCountsAClick() {
        addParis()
        addLondon(isCurLocation = true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(2, pages(main).adapter!!.itemCount)
        assertEquals("London", pageList(main, 0).rootView.findViewById<TextView>(R.id.tvCityName).text)

        pages(main).currentItem = 1
        assertEquals(1, prefs.clicks)
    }
}
