/*
 * A city record holds coordinates, a UTC offset, and sunrise and sunset times in seconds, with
 * helpers that shift those times onto the city's local clock.
 */
package com.obbenex.weather.data

import java.util.Calendar
import java.util.TimeZone

data class CityData(
    val id: Int,
    val name: String,
    val coord: CoordData,
    val country: String,
    val timezone: Long,
    val sunrise: Long,
    val sunset: Long) {

    /**
     * Compares whole local hours only: it is day when sunrise hour + 1 <= current hour < sunset
     * hour, so with sunrise 06:40 and sunset 19:10, 06:59 is night, 07:00 is day and 19:05 is
     * night.
     */
    fun isDayTime(utcTimeS: Long): Boolean {
        val curCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        curCal.timeInMillis = (utcTimeS + timezone) * 1000

        val hourCur = curCal.get(Calendar.HOUR_OF_DAY)

        val sunriseCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        sunriseCal.timeInMillis = (sunrise + timezone) * 1000
        val hourSunrize = sunriseCal.get(Calendar.HOUR_OF_DAY)

        val sunsetCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        sunsetCal.timeInMillis = (sunset + timezone) * 1000
        val hourSunset = sunsetCal.get(Calendar.HOUR_OF_DAY)

        return hourSunrize + 1 <=hourCur && hourSunset > hourCur
    }

    val timezoneMs get() = timezone * 1000

    /**
     * Shifted by the offset, this UTC calendar's fields read as the local sunrise time.
     */
    val sunriseUtcCal get() = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = (sunrise + timezone) * 1000 }

    val sunsetUtcCal get() = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = (sunset + timezone) * 1000 }
}
