/*
 * Covers the two halves of adding the device location. The button asks for coarse location
 * permission under request code 101. Given coordinates, ManageCitiesActivityVM posts true on
 * weatherUpdatedEvent after storing London as the location city, together with its weather and a
 * 40-entry forecast from WeatherStub.
 */
package com.obbenex.weather

import android.Manifest
import android.view.View
import com.obbenex.weather.activities.MainActivity
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.viewModel.ManageCitiesActivityVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    @Test
    fun addCurrentLocationAsksForThePermissionFirst() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.bAddCurrentLocation).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    @Test
    fun detectedCoordinatesBecomeTheLocationCityWithItsForecast() {
        WeatherStub.server
        val model = ManageCitiesActivityVM(RuntimeEnvironment.getApplication())
        var result: Boolean? = null
        model.weatherUpdatedEvent.observeForever { result = it }
        // The third argument marks the city as the current location, which the assertions read
        // back through curLocationCityId.
        model.getWeatherForLocation(51.4, 0.0, true)
        awaitMain { result != null }

        assertEquals(true, result)
        assertEquals(LONDON, prefs.curLocationCityId)
        assertEquals(listOf(LONDON), prefs.allCityIds)
        assertEquals("London", prefs.getWeather(LONDON)!!.name)
        assertEquals(40, prefs.getForecast(LONDON)!!.list.size)
    }
}
