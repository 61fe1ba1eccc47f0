/*
 * Checks rules reached through prefs and the wind helpers: unit conversion and formatting, mapping
 * a bearing to a compass point, choosing drawables from condition codes, and the widget city
 * fallback. Each test sets prefs just before the call it checks.
 */
package com.obbenex.weather

import android.content.Context
import com.obbenex.weather.app.DistanceUnit
import com.obbenex.weather.app.PressureUnit
import com.obbenex.weather.app.TemperatureUnit
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.data.WindDirection
import com.obbenex.weather.data.byDegree
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun unitsConvertAndFormat() {
        assertEquals("27 °C", prefs.formatTemp(context, 300.0, true))
        prefs.tempUnit = TemperatureUnit.Fahrenheit
        assertEquals("80°", prefs.formatTemp(context, 300.0))
        prefs.tempUnit = TemperatureUnit.Kelvin
        assertEquals("300 K", prefs.formatTemp(context, 300.0, true))
        prefs.pressureUnit = PressureUnit.InHg
        assertEquals("29.9 inHg", prefs.formatPressure(context, 1013.0))
        prefs.distanceUnit = DistanceUnit.Kilometers
        assertEquals("2.5 km", prefs.formatDistance(context, 2500.0))
    }

    @Test
    fun windBearingsMapToTheNearestCompassPoint() {
        assertEquals(listOf(WindDirection.N, WindDirection.N, WindDirection.E, WindDirection.SW, WindDirection.NW),
            listOf(350.0, 10.0, 100.0, 225.0, 300.0).map { byDegree(it) })
        assertEquals("SW", byDegree(225.0).getLocalizedString(context))
    }

    @Test
    fun conditionsPickDayAndNightArt() {
        assertEquals(R.drawable.day_sunny, prefs.getWeatherConditionBgResId(800, true))
        assertEquals(R.drawable.night_clear, prefs.getWeatherConditionBgResId(800, false))
        assertEquals(R.drawable.nightcloudy_mini, prefs.getWeatherConditionLineResId(803, false))
        assertEquals(R.drawable.snow_simple, prefs.getWeatherConditionIconResId(601, true))
    }

    @Test
    fun aRemovedWidgetCityFallsBackToTheLocationCity() {
        prefs.curLocationCityId = LONDON
        prefs.addCity(PARIS)
        prefs.setWidgetCityIdBySelectedIndex(1)
        assertEquals(PARIS, prefs.widgetCityId)
        prefs.removeCity(PARIS)
        assertEquals(LONDON, prefs.widgetCityId)
    }
}
