/*
 * One forecast day: its date, whether it is the current day, an icon resource id, and the minimum
 * and maximum temperatures.
 */
package com.obbenex.weather.adapterDelegates

import java.util.Calendar

class DayWeather(
    val calendar: Calendar,
    val isToday: Boolean,
    val iconResId: Int,
    val tempMin: Double,
    val tempMax: Double
) : DisplayableItem
