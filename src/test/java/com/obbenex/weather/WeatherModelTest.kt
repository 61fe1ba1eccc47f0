/*
 * Tests MainActivityVM against WeatherStub. setUp creates a fresh model with one observer that
 * copies every post on weatherUpdatedEvent into posted. await clears posted, runs the call and
 * waits for the next post, so each result belongs to that call alone.
 */
package com.obbenex.weather

import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.viewModel.MainActivityVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WeatherModelTest {
    private lateinit var model: MainActivityVM
    private var posted: Boolean? = null

    @Before
    fun setUp() {
        WeatherStub.server
        model = MainActivityVM(RuntimeEnvironment.getApplication())
        model.weatherUpdatedEvent.observeForever { posted = it }
    }

    private fun await(block: () -> Unit): Boolean {
        posted = null
        block()
        awaitMain { posted != null }
        return posted!!
    }

    @Test
    fun updateAllRefreshesOnlyWhatIsDue() {
        addLondon()
        prefs.saveWeather(LONDON, prefs.getWeather(LONDON)!!.copy(name = "stale"))
        val forecastStamp = System.currentTimeMillis() - 7 * 3600_000
        prefs.lastForecastUpdate = forecastStamp

        assertTrue(await { model.updateAll() })
        assertEquals("stale", prefs.getWeather(LONDON)!!.name)
        assertTrue(prefs.lastForecastUpdate > forecastStamp)

        prefs.lastWeatherUpdate = System.currentTimeMillis() - 31 * 60_000
        assertTrue(await { model.updateAll() })
        assertEquals("London", prefs.getWeather(LONDON)!!.name)
    }

    @Test
    fun failedCallsPostFalseAndSaveNothing() {
        prefs.addCity(1L)
        assertEquals(false, await { model.updateAll() })
        assertNull(prefs.getWeather(1L))
        assertNull(prefs.getForecast(1L))

        prefs.lastNotificationUpdate = System.currentTimeMillis()
        assertEquals(false, await { model.getWeatherForCurrentLocation(48.85, 2.35) })
        assertEquals(false, prefs.hasLocationCity)
    }

    @Test
    fun currentLocationResolvesToTheNearestCity() {
        assertTrue(await { model.getWeatherForCurrentLocation(48.9, 2.4) })
        assertEquals(PARIS, prefs.curLocationCityId)
        assertEquals(PARIS, prefs.getForecast(PARIS)!!.city.id.toLong())
    }
}
