/*
 * One hour's forecast entry: time, icon resource and temperature.
 */
package com.obbenex.weather.adapterDelegates

import java.util.Calendar

data class HourlyWeather(val calendar: Calendar, val iconResId: Int, val temp: Double)
