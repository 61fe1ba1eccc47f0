/*
 * Draws five forecast charts for one city (temperature, rain, pressure, wind speed and humidity)
 * from the forecast stored in preferences, and shows a native ad below them. The lazily loaded
 * forecast list feeds each graph builder in turn. Each builder adds one point or bar per forecast
 * entry, derives the axis bounds and step from the values it collected, and then shows its chart.
 * onCreate sets the shared grid paint's colour before any builder runs, and hides the ad container
 * until the ad manager reports a result.
 */
package com.obbenex.weather.activities

import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import com.db.chart.Tools
import com.db.chart.model.BarSet
import com.db.chart.model.LineSet
import com.db.chart.view.ChartView
import com.obbenex.weather.R
import com.obbenex.weather.ads.NativeAdManager
import com.obbenex.weather.app.EK_CITY_ID
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.cityTime
import com.obbenex.weather.data.ForecastWeatherData
import kotlinx.android.synthetic.main.activity_graph.*
import java.util.Calendar

class ChartsActivity: AdsActivity() {

    /**
     * Uses the city id from the launching intent, or the current location's city when the intent
     * has none.
     */
    private val cityId by lazy { intent.getLongExtra(EK_CITY_ID, WeatherApp.prefs.curLocationCityId) }
    private val forecast by lazy { WeatherApp.prefs.getForecast(cityId) }
    /**
     * Empty when no forecast is stored for the city; the builders then add no points and skip
     * show().
     */
    private val weatherList by lazy { forecast?.list ?: emptyList() }

    /**
     * A single paint instance shared by every chart's grid.
     */
    private val gridPaint by lazy { GridPaint() }

    private val labelColor = "#000000"
    private val lineColor = "#333333"

    override var layoutId: Int
        get() = R.layout.activity_graph
        set(value) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tvTitle.text = forecast?.city?.name ?: ""
        // Set before the graph builders run, so the paint handed to each setGrid already has this
        // colour.
        gridPaint.color = Color.parseColor(lineColor)

        temperatureGraph()
        rainGraph()
        pressureGraph()
        windSpeedGraph()
        humidityGraph()

        ibBack.setOnClickListener { onBackPressed() }

        // Refresh the Native view
        hideNativeView()
        // The first use of nativeAdManager here creates it; its callback later makes the container
        // visible or keeps it hidden.
        nativeAdManager.refreshAd()
    }

    private val nativeAdManager: NativeAdManager by lazy {
        val callback = object : NativeAdManager.Callback {
            override fun onNativeLoaded() {
                updateNativeView()
            }

            override fun onNativeFailedToLoad() {
                hideNativeView()
            }
        }

        NativeAdManager(this, callback)
    }

    fun hideNativeView() {
        native_ad_container.visibility = View.GONE
    }

    /**
     * Makes both the container and the ad view visible before filling the ad view from the
     * manager.
     */
    fun updateNativeView() {
        native_ad_container.visibility = View.VISIBLE
        nativeAd.visibility = View.VISIBLE
        nativeAdManager.populate(nativeAd)
    }

    private fun temperatureGraph() {
        val chartView = graph_temperature
        val lineSet = LineSet()

        // Out-of-range starting values, so the first real temperature replaces both; on an empty
        // list they stay put, but show() is skipped.
        var minTemp = 1000f
        var maxTemp = -1000f

        for (item in weatherList) {
            val value = WeatherApp.prefs.getTemperatureValue(item.temperature)

            minTemp = minOf(value, minTemp)
            maxTemp = maxOf(value, maxTemp)

            lineSet.addPoint(item.getDateLabel(), value)
        }

        lineSet.isSmooth = false
        lineSet.color = Color.parseColor("#FF5722")
        lineSet.thickness = 4f

        // Centers the axis on the data's midpoint with four equal steps, e.g. min 12 and max 21
        // give delta 9, center round(16.5)=17, step ceil(2.25)=3, and an axis from 11 to 23.
        val delta = maxTemp - minTemp
        val centerTemp = Math.round(minTemp + delta / 2)
        val step = Math.ceil(Math.abs(delta) / 4.0).toInt()
        val minimum = centerTemp - 2 * step
        val maximum = centerTemp + 2 * step

        chartView.addData(lineSet)
        // Four horizontal grid rows match the four steps spanning minimum to maximum.
        chartView.setGrid(ChartView.GridType.HORIZONTAL, 4, 1, gridPaint)
        chartView.setAxisBorderValues(minimum, maximum)
        chartView.setStep(step)
        chartView.setLabelsColor(Color.parseColor(labelColor))
        chartView.setXAxis(false)
        chartView.setYAxis(false)
        chartView.setBorderSpacing(Tools.fromDpToPx(10f))

        // williamchart cannot measure a chart without points, so an empty one is not shown.
        if (weatherList.isNotEmpty()) chartView.show()

        graph_temperature_textview.text = getString(R.string.chart_temperature, getString(WeatherApp.prefs.tempUnit.shortNameResId))
    }

    private fun rainGraph() {
        val chartView = graph_rain
        val barSet = BarSet()

        // Starting at 1 keeps the axis at least 0 to 1 when no rain is forecast.
        var maxRain = 1f

        for (item in weatherList) {
            // Entries with no rain data plot as 0.
            val value = item.rain?._3h ?: 0f

            maxRain = maxOf(value, maxRain)

            barSet.addBar(item.getDateLabel(), value)
        }
        barSet.color = Color.parseColor("#2196F3")

        val steps = 6f
        val step: Int
        val maximum: Int
        // Above 6 the maximum is rounded up to a multiple of 6 so the axis splits into six equal
        // steps, e.g. 7.2 gives 12 with step 2; at or below 6 the step is 1, e.g. 3.4 gives a
        // maximum of 4.
        if (maxRain > steps) {
           val roundMax = Math.ceil(maxRain.toDouble()/steps).toFloat() * steps
           step = Math.ceil(roundMax.toDouble()/steps).toInt()
           maximum = Math.ceil(roundMax.toDouble()).toInt()
        } else {
            step = 1
            maximum = Math.ceil(maxRain.toDouble()).toInt()
        }

        chartView.addData(barSet)
        // The grid gets one row per step, e.g. 12/2 = 6 rows.
        chartView.setGrid(ChartView.GridType.HORIZONTAL, maximum/step, 1, gridPaint)
        chartView.setAxisBorderValues(0, maximum)
        chartView.setStep(step)
        chartView.setLabelsColor(Color.parseColor(labelColor))
        chartView.setXAxis(false)
        chartView.setYAxis(false)
        chartView.setBorderSpacing(Tools.fromDpToPx(10f))

        if (weatherList.isNotEmpty()) chartView.show()

        graph_rain_textview.text = getString(R.string.chart_rain, getString(R.string.short_unit_mm))
    }

    private fun pressureGraph() {
        val chartView = graph_pressure

        val lineSet = LineSet()

        // Sentinels that the first pressure value replaces.
        var minValue = 100000f
        var maxValue = 0f

        for (item in weatherList) {
            val value = WeatherApp.prefs.getPressureValue(item.main.pressure)

            minValue = minOf(value, minValue)
            maxValue = maxOf(value, maxValue)

            lineSet.addPoint(item.getDateLabel(), value)
        }

        lineSet.isSmooth = false
        lineSet.color = Color.parseColor("#4CAF50")
        lineSet.thickness = 4f

        // Same midpoint-centered, four-step scheme as the temperature axis, applied to pressure
        // converted to the chosen unit.
        val delta = maxValue - minValue
        val centerValue = Math.round(minValue + delta / 2)
        val step = Math.ceil(Math.abs(delta) / 4.0).toInt()
        val minimum = centerValue - 2 * step
        val maximum = centerValue + 2 * step

        chartView.addData(lineSet)
        chartView.setGrid(ChartView.GridType.HORIZONTAL, 4, 1, gridPaint)
        chartView.setAxisBorderValues(minimum, maximum)
        chartView.setStep(step)
        chartView.setLabelsColor(Color.parseColor(labelColor))
        chartView.setXAxis(false)
        chartView.setYAxis(false)
        chartView.setBorderSpacing(Tools.fromDpToPx(10f))

        if (weatherList.isNotEmpty()) chartView.show()

        graph_pressure_textview.text = getString(R.string.chart_pressure, getString(WeatherApp.prefs.pressureUnit.nameResId))
    }

    private fun windSpeedGraph() {
        val chartView = graph_windspeed
        val lineSet = LineSet()

        // Starting at 1 keeps a nonzero axis when the wind is calm throughout.
        var maxWinSpeed = 1f

        for (item in weatherList) {
            val value = WeatherApp.prefs.getSpeedValue(item.wind.speed)

            maxWinSpeed = maxOf(value, maxWinSpeed)

            lineSet.addPoint(item.getDateLabel(), value)
        }

        lineSet.isSmooth = false
        lineSet.color = Color.parseColor("#efd214")
        lineSet.thickness = 4f

        // Same rounding as the rain chart, e.g. 14.5 gives ceil(14.5/6)*6 = 18, a step of 3 and
        // six grid rows.
        val steps = 6f
        val step: Int
        val maximum: Int
        if (maxWinSpeed > steps) {
            val roundMax = Math.ceil(maxWinSpeed.toDouble()/steps).toFloat() * steps
            step = Math.ceil(roundMax.toDouble()/steps).toInt()
            maximum = Math.ceil(roundMax.toDouble()).toInt()
        } else {
            step = 1
            maximum = Math.ceil(maxWinSpeed.toDouble()).toInt()
        }

        chartView.addData(lineSet)
        chartView.setGrid(ChartView.GridType.HORIZONTAL, maximum/step, 1, gridPaint)
        chartView.setAxisBorderValues(0, maximum)
        chartView.setStep(step)
        chartView.setLabelsColor(Color.parseColor(labelColor))
        chartView.setXAxis(false)
        chartView.setYAxis(false)
        chartView.setBorderSpacing(Tools.fromDpToPx(10f))

        if (weatherList.isNotEmpty()) chartView.show()

        graph_windspeed_textview.text = getString(R.string.chart_wind_speed, getString(WeatherApp.prefs.speedUnit.shortNameResId))
    }

    private fun humidityGraph() {
        val chartView = graph_humidity
        val lineSet = LineSet()

        var minValue = 100000f
        var maxValue = 0f

        for (item in weatherList) {
            val value = item.main.humidity.toFloat()

            minValue = minOf(value, minValue)
            maxValue = maxOf(value, maxValue)

            lineSet.addPoint(item.getDateLabel(), value)
        }

        lineSet.isSmooth = false
        lineSet.color = Color.parseColor("#2196F3")
        lineSet.thickness = 4f

        // Widens the range outward to multiples of 10, e.g. min 43 and max 78 give start 40, end
        // 80 and four rows of 10.
        val step = 10
        val start = (minValue.toInt()/step) * step // round
        val end = Math.ceil(maxValue.toDouble()/step).toInt() * step

        // A range one step wide is split into halves, e.g. values 62 to 68 give 60 to 70 with a
        // step of 5 and two rows.
        val axisStep = if (end-start == step) step/2 else step

        // Hides the whole card when the range is empty: with no entries start stays 100000 and end
        // 0, and identical readings on a multiple of 10 give start equal to end.
        if (end-start < 1) {
            cardHumidity.visibility = View.GONE
            return
        }

        chartView.addData(lineSet)
        chartView.setGrid(ChartView.GridType.HORIZONTAL, (end-start)/axisStep, 1, gridPaint)
        chartView.setAxisBorderValues(start, end)
        chartView.setStep(axisStep)
        chartView.setLabelsColor(Color.parseColor(labelColor))
        chartView.setXAxis(false)
        chartView.setYAxis(false)
        chartView.setBorderSpacing(Tools.fromDpToPx(10f))

        chartView.show()

        graph_humidity_textview.setText(R.string.chart_humidity)
    }

    /**
     * Converts the entry's timestamp to the city's local time, using an offset of 0 when the
     * forecast has no city.
     */
    private fun ForecastWeatherData.getDateLabel(): String {
        val calendar = cityTime(timestamp, forecast?.city?.timezoneMs ?: 0)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Only entries whose local hour falls from 11 to 13 inclusive get a day label; every other
        // point has an empty label.
        return if (11 <= hour && 13 >= hour) WeatherApp.prefs.formatShortDay(calendar) else ""
    }


    /**
     * A dashed 1px stroke, 10 units on and 10 off, shared by every chart's grid; its colour is
     * applied in onCreate.
     */
    private class GridPaint: Paint() {
        init {
            style = Paint.Style.STROKE
            isAntiAlias = true
            pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
            strokeWidth = 1f
        }
    }
}
