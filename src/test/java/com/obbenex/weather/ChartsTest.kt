package com.obbenex.weather

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.db.chart.view.ChartView
import com.google.gson.Gson
import com.obbenex.weather.activities.ChartsActivity
import com.obbenex.weather.app.PressureUnit
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.data.Forecast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChartsTest {
    private fun open(cityId: Long) = Robolectric.buildActivity(ChartsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChartsActivity::class.java).putExtra("city_id", cityId)).setup().get()

    private fun ChartsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun fiveChartsOfTheForecastInTheChosenUnits() {
        addLondon()
        prefs.pressureUnit = PressureUnit.MmHg
        val charts = open(LONDON)
        assertEquals("London", charts.text(R.id.tvTitle))
        assertEquals("Temperature, °C", charts.text(R.id.graph_temperature_textview))
        assertEquals("Rain, mm", charts.text(R.id.graph_rain_textview))
        assertEquals("Pressure, mmHg", charts.text(R.id.graph_pressure_textview))
        assertEquals("Wind speed, m/s", charts.text(R.id.graph_windspeed_textview))
        assertEquals("Humidity, %", charts.text(R.id.graph_humidity_textview))
        for (id in listOf(R.id.graph_temperature, R.id.graph_rain, R.id.graph_pressure, R.id.graph_windspeed, R.id.graph_humidity)) {
            assertEquals(40, charts.findViewById<ChartView>(id).data[0].size())
        }
        val pressure = charts.findViewById<ChartView>(R.id.graph_pressure).data[0].getValue(0)
        assertTrue(pressure in 700f..800f)
    }

    @Test
    fun humidityWithinOneTenPointBandGetsAGrid() {
        addLondon()
        val forecast = prefs.getForecastString(LONDON).replace(Regex("\"humidity\":[0-9.]+"), "\"humidity\":45")
        prefs.saveForecast(LONDON, Gson().fromJson(forecast, Forecast::class.java))
        val charts = open(LONDON)
        charts.findViewById<ChartView>(R.id.graph_humidity).laidOut().draw(Canvas(Bitmap.createBitmap(1080, 4000, Bitmap.Config.ARGB_8888)))
        assertEquals(View.VISIBLE, charts.findViewById<View>(R.id.cardHumidity).visibility)
    }

    @Test
    fun aCityWithoutForecastOpensEmptyAndBackCloses() {
        val charts = open(LONDON)
        assertEquals(View.GONE, charts.findViewById<View>(R.id.cardHumidity).visibility)
        assertTrue(charts.findViewById<ChartView>(R.id.graph_temperature).data[0].size() == 0)
        charts.findViewById<View>(R.id.ibBack).performClick()
        assertTrue(charts.isFinishing)
    }
}
