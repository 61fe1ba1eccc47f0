/*
 * Keeps the weather app's settings and cached data in one SharedPreferences file: saved city ids,
 * the current-location city, the widget's city, per-city current weather and forecast as Gson
 * JSON, last-update timestamps, unit choices, notification settings and alarm settings. It also
 * formats temperatures, speeds, pressures, distances, times and weekdays using the stored unit
 * choices, and maps numeric weather condition ids to drawables in three visual styles. Every write
 * goes through commit, so it finishes before the setter returns. The saved city list is parsed
 * once at construction into cityIds, and addCity and removeCity change that list and then rewrite
 * the joined string. Staleness checks compare the current time with the stored last-update
 * timestamps.
 */
package com.obbenex.weather.app

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateFormat
import com.obbenex.weather.R
import com.obbenex.weather.data.CurWeatherData
import com.obbenex.weather.data.Forecast
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * One instance reads the time-format choice, weekday names and city list when it is built, so
 * those values reflect the device and the stored data at that moment only.
 */
class Prefs(context: Context) {

    /**
     * All keys in the companion object live in this single file, opened in multi-process mode.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_MULTI_PROCESS)

    /**
     * Chosen once from the device's 24-hour setting, so changing that setting later does not
     * affect an instance that already exists.
     */
    private val timeFormat =
            if (DateFormat.is24HourFormat(context)) M24 else M12

    /**
     * Indexed by Calendar day constants: SUNDAY is 1 and SATURDAY is 7, and index 0 is not a
     * weekday, which is why formatDay can index directly with DAY_OF_WEEK.
     */
    private val weekDays = DateFormatSymbols().weekdays

    private val weekDaysShort = DateFormatSymbols().shortWeekdays

    /**
     * Each put helper opens its own editor and commits it synchronously, blocking the caller until
     * the write completes; the success flag that commit returns is ignored.
     */
    private fun putBoolean(key: String, bool: Boolean) {
        prefs.edit().putBoolean(key, bool).commit()
    }

    private fun getBoolean(key: String, defValue: Boolean = false) = prefs.getBoolean(key, defValue)

    private fun putLong(key: String, longVal: Long) {
        prefs.edit().putLong(key, longVal).commit()
    }

    private fun getLong(key: String, defValue: Long = 0) = prefs.getLong(key, defValue)

    private fun putFloat(key: String, value: Float) {
        prefs.edit().putFloat(key, value).commit()
    }

    private fun getFloat(key: String, defValue: Float = 0f) = prefs.getFloat(key, defValue)

    private fun getInt(key: String, defValue: Int = 0) = prefs.getInt(key, defValue)

    private fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).commit()
    }

    /**
     * A null result from SharedPreferences is turned into an empty string, so callers never
     * receive null.
     */
    private fun getString(key: String, defValue: String = ""): String = prefs.getString(key, defValue) ?: ""

    private fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).commit()
    }

    /**
     * Reads false until a value has been stored.
     */
    var areAdsOff: Boolean
        get() = getBoolean(ARE_ADS_OFF)
        set(value) = putBoolean(ARE_ADS_OFF, value)

    /**
     * True once any consent value has been stored under KEY_ADS_CONSENTED, whatever that value is;
     * assigning this property stores nothing, so consent is recorded through adsConsentGiven.
     */
    var adsConsentAsked: Boolean
        get() = prefs.contains(KEY_ADS_CONSENTED)
        set(_) {}

    /**
     * Defaults to true when the key is absent, so adsConsentAsked is needed to tell a stored true
     * from the default.
     */
    var adsConsentGiven: Boolean
        get() = getBoolean(KEY_ADS_CONSENTED, true)
        set(value) = putBoolean(KEY_ADS_CONSENTED, value)

    /**
     * Each permission gets its own boolean under the prefix plus the permission string.
     */
    fun setIsPermissionDeniedForever(permission: String, value: Boolean) {
        putBoolean(KEY_NEVER_SHOW_AGAIN + permission, value)
    }

    fun isPermissionDeniedForever(permission: String): Boolean {
        return getBoolean(KEY_NEVER_SHOW_AGAIN + permission, false)
    }

    /**
     * Holds the saved ids joined with DELIMITER, for example "12, 34"; an empty string means there
     * are no saved cities.
     */
    private var cityIdsString: String
        get() = getString(KEY_CITY_IDS)
        set(value) = putString(KEY_CITY_IDS, value)

    /**
     * Parsed once at construction, so "12, 34" splits on ", " into [12, 34]; a piece that is not a
     * number makes parseLong throw from the constructor.
     */
    val cityIds: MutableList<Long> =
            if (cityIdsString.isEmpty()) mutableListOf()
            else cityIdsString.split(DELIMITER).map { java.lang.Long.parseLong(it) }.toMutableList()

    /**
     * Builds a new list on each read: the location city first when one is set, then the saved
     * cities in order; nothing removes duplicates, so a saved id equal to the location id appears
     * twice.
     */
    val allCityIds: List<Long>
        get() {
            val res = mutableListOf<Long>()

            if (hasLocationCity) {
                res.add(curLocationCityId)
            }

            res.addAll(cityIds)

            return res
        }

    /**
     * True when either a location city or at least one saved city exists.
     */
    val hasCity: Boolean
        get() = allCityIds.isNotEmpty()

    /**
     * Duplicate ids are ignored; a new id is appended to the end and the whole list is written
     * straight away.
     */
    fun addCity(id: Long) {
        if (!cityIds.contains(id)) {
            cityIds.add(id)
            updateCityIds()
        }
    }

    /**
     * Zero is the sentinel hasLocationCity treats as "no location city".
     */
    fun removeCurrentLocation() {
        curLocationCityId = 0
    }

    /**
     * remove returns false when the id is absent, which skips the write.
     */
    fun removeCity(id: Long) {
        if (cityIds.remove(id)) {
            updateCityIds()
        }
    }

    /**
     * Joins with the same delimiter the parser splits on, so the list round-trips; an empty list
     * writes "", which the parser reads back as no cities.
     */
    private fun updateCityIds() {
        cityIdsString = cityIds.joinToString(DELIMITER)
    }

    /**
     * Typed Long by getLong; the default 0 means no location city.
     */
    var curLocationCityId
        get() = getLong(KEY_CURRENT_LOCATION_CITY_ID, 0L)
        set(value) = putLong(KEY_CURRENT_LOCATION_CITY_ID, value)

    val hasLocationCity: Boolean
        get() = curLocationCityId != 0L

    /**
     * The selected city is kept only while it is still in cityIds; otherwise the current location
     * is returned, and that read also copies lastNotificationUpdate into lastWidgetUpdate.
     */
    var widgetCityId: Long
        get() {
            // With no stored value this defaults to curLocationCityId, which is not in cityIds, so
            // the fallback branch below runs; for example, stored 42 with cityIds [7] returns
            // curLocationCityId.
            val curWidgetId = getLong(KEY_WIDGET_CITY_ID, curLocationCityId)
            if (!cityIds.contains(curWidgetId)) {

                // If you selected a city and then removed it, reset the widget to the current location
                lastWidgetUpdate = lastNotificationUpdate

                return curLocationCityId
            } else {
                return curWidgetId
            }
        }
        set(value) = putLong(KEY_WIDGET_CITY_ID, value)

    /**
     * Returns cityIds.size + 1 names over the inclusive range 0..size: index 0 is the
     * current-location label and index i names cityIds[i - 1], matching
     * setWidgetCityIdBySelectedIndex; for [5, 9] that gives the label, the name for 5, then the
     * name for 9, with "unknown: i" when no cached weather exists.
     */
    fun getAllCityNames(context: Context): Array<String> {
        val cityIds = cityIds
        return (0..cityIds.size).map { i ->
            when (i) {
                0 -> context.getString(R.string.setting_use_current_location)
                else -> {
                    getWeather(cityIds[i - 1])?.getCity() ?: "unknown: $i"
                }
            }
        }.toTypedArray()
    }

    /**
     * Uses the same indexing as getAllCityNames; an index above cityIds.size throws
     * IndexOutOfBoundsException.
     */
    fun setWidgetCityIdBySelectedIndex(index: Int) {
        widgetCityId = if (index == 0) {
            curLocationCityId
        } else {
            cityIds[index - 1]
        }
    }

    /**
     * One key per city: the prefix followed by the id's decimal digits.
     */
    private fun getWeatherKey(cityId: Long) = KEY_WEATHER_FOR_CITY_ID_ + cityId

    /**
     * Serializes with a new Gson and overwrites any earlier entry for the city.
     */
    fun saveWeather(cityId: Long, weatherData: CurWeatherData) {
        val weatherString = Gson().toJson(weatherData)

        val weatherKey = getWeatherKey(cityId)

        putString(weatherKey, weatherString)
    }

    private fun hasWeather(cityId: Long) = prefs.contains(getWeatherKey(cityId))

    /**
     * Returns the raw stored JSON, or "" when nothing is stored for the city.
     */
    fun getWeatherString(cityId: Long) = prefs.getString(getWeatherKey(cityId), "") ?: ""

    fun getForecastString(cityId: Long) = prefs.getString(getForecastKey(cityId), "") ?: ""

    /**
     * Returns null when the key is missing or when the stored JSON fails to parse; only
     * JsonSyntaxException is caught, after its stack trace is printed.
     */
    fun getWeather(cityId: Long): CurWeatherData? = if (hasWeather(cityId)) {
        try {
            Gson().fromJson(getString(getWeatherKey(cityId)), CurWeatherData::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    } else {
        null
    }

    private fun getForecastKey(cityId: Long) = KEY_FORECAST_FOR_CITY_ID_ + cityId

    fun saveForecast(cityId: Long, forecastData: Forecast) {
        val forecastString = Gson().toJson(forecastData)

        val forecastKey = getForecastKey(cityId)

        putString(forecastKey, forecastString)
    }

    private fun hasForecast(cityId: Long) = prefs.contains(getForecastKey(cityId))

    /**
     * Works the same way as getWeather, but under the forecast key.
     */
    fun getForecast(cityId: Long): Forecast? =
            if (hasForecast(cityId)) {
                try {
                    Gson().fromJson(getString(getForecastKey(cityId)), Forecast::class.java)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }

    /**
     * Stored under KEY_LAST_LOCATION_UPDATE; shouldUpdateCurrentLocation and the widgetCityId
     * fallback both read it.
     */
    var lastNotificationUpdate: Long
        get() = getLong(KEY_LAST_LOCATION_UPDATE)
        set(value) = putLong(KEY_LAST_LOCATION_UPDATE, value)

    var lastWeatherUpdate: Long
        get() = getLong(KEY_LAST_WEATHER_UPDATE)
        set(value) = putLong(KEY_LAST_WEATHER_UPDATE, value)

    var lastWidgetUpdate: Long
        get() = getLong(KEY_LAST_WIDGET_UPDATE)
        set(value) = putLong(KEY_LAST_WIDGET_UPDATE, value)

    var lastForecastUpdate: Long
        get() = getLong(KEY_LAST_FORECAST_UPDATE)
        set(value) = putLong(KEY_LAST_FORECAST_UPDATE, value)

    /**
     * Each check is true once strictly more than its delay has passed, for example saved at 10:00
     * and read at 10:31 gives 31 > 30 minutes; the default timestamp 0 makes the first check true,
     * and a clock set back below the timestamp keeps it false.
     */
    val shouldUpdateCurrentLocation: Boolean
        get() = System.currentTimeMillis() - lastNotificationUpdate > WEATHER_UPDATE_DELAY

    val shouldUpdateWeather: Boolean
        get() = System.currentTimeMillis() - lastWeatherUpdate > WEATHER_UPDATE_DELAY

    val shouldUpdateWidget: Boolean
        get() = System.currentTimeMillis() - lastWidgetUpdate > WEATHER_UPDATE_DELAY

    /**
     * Uses the six-hour forecast delay instead of the thirty-minute weather delay.
     */
    val shouldUpdateForecast: Boolean
        get() = System.currentTimeMillis() - lastForecastUpdate > FORECAST_UPDATE_DELAY

    /**
     * Groups the id by its hundreds digit, so 804 / 100 = 8 selects the cloud branch, where a
     * non-800 id gives day_cloudy or night_cloudy by isDay; only group 8 uses isDay, and groups
     * with no branch (such as 1, 4 or 9) fall back to day_sunny.
     */
    fun getWeatherConditionBgResId(actualId: Int, isDay: Boolean): Int {
        val weatherCondition = actualId / 100

        return when(weatherCondition) { // Day or night
            2 -> // Lighting
                when {
                    actualId == 211 || actualId == 221 || actualId == 210 || actualId == 212 -> R.drawable.lighting
                    else -> R.drawable.thunderstorm
                }
            3 -> // Sprinkle
                when {
                    actualId == 300 || actualId == 301 || actualId == 321 -> R.drawable.sprinkle
                    actualId == 313 -> R.drawable.showers
                    else -> R.drawable.rain
                }
            5 -> // Rain
                when {
                    actualId == 511 -> R.drawable.rain
                    actualId == 500 -> R.drawable.sprinkle
                    actualId == 501 -> R.drawable.rain
                    actualId == 502 -> R.drawable.rain
                    actualId == 503 -> R.drawable.rain
                    actualId == 531 -> R.drawable.storm_showers
                    actualId == 504 -> R.drawable.rain
                    // Inclusive range, so 520, 521 and 522 all map to showers.
                    actualId in 520..522 -> R.drawable.showers
                    else -> R.drawable.rain
                }
            6 -> // Snow
                when {
                    actualId == 600 -> R.drawable.snow
                    actualId == 601 -> R.drawable.snow
                    actualId == 602 -> R.drawable.snow
                    actualId == 611 -> R.drawable.sleet
                    // Inclusive range covering 612 and 613.
                    actualId in 612..613 -> R.drawable.rain
                    actualId == 620 -> R.drawable.rain
                    actualId == 615 || actualId == 616 -> R.drawable.rain
                    else -> R.drawable.snow
                }
            7 -> // Atmosphere
                when {
                    actualId == 701 -> R.drawable.fog
                    actualId == 711 -> R.drawable.smoke
                    actualId == 721 -> R.drawable.day_haze
                    actualId == 731 || actualId == 761 || actualId == 762 -> R.drawable.dust
                    actualId == 741 -> R.drawable.fog
                    actualId == 751 -> R.drawable.sandstorm
                    actualId == 771 -> R.drawable.cloudy_gusts
                    actualId == 781 -> R.drawable.tornado
                    else -> R.drawable.fog
                }
            8 -> // Clouds
                when {
                    actualId == 800 -> {
                        if (isDay) // Day
                            R.drawable.day_sunny
                        else
                            R.drawable.night_clear
                    }
                    isDay -> R.drawable.day_cloudy
                    else -> R.drawable.night_cloudy
                }
            else -> // Clear
                R.drawable.day_sunny
        }
    }

    /**
     * Follows getWeatherConditionBgResId case for case, returning the _mini drawables, so a change
     * to one mapping leaves the other unchanged.
     */
    fun getWeatherConditionLineResId(actualId: Int, isDay: Boolean): Int {
        val weatherCondition = actualId / 100

        return when(weatherCondition) { // Day or night
            2 -> // Lighting
                when {
                    actualId == 211 || actualId == 221 || actualId == 210 || actualId == 212 -> R.drawable.lighting_mini
                    else -> R.drawable.thunderstorm_mini
                }
            3 -> // Sprinkle
                when {
                    actualId == 300 || actualId == 301 || actualId == 321 -> R.drawable.sprinkle_mini
                    actualId == 313 -> R.drawable.showers_mini
                    else -> R.drawable.rain_mini
                }
            5 -> // Rain
                when {
                    actualId == 511 -> R.drawable.rain_mini
                    actualId == 500 -> R.drawable.sprinkle_mini
                    actualId == 501 -> R.drawable.rain_mini
                    actualId == 502 -> R.drawable.rain_mini
                    actualId == 503 -> R.drawable.rain_mini
                    actualId == 531 -> R.drawable.stormshowers_mini
                    actualId == 504 -> R.drawable.rain_mini
                    actualId in 520..522 -> R.drawable.showers_mini
                    else -> R.drawable.rain_mini
                }
            6 -> // Snow
                when {
                    actualId == 600 -> R.drawable.snow_mini
                    actualId == 601 -> R.drawable.snow_mini
                    actualId == 602 -> R.drawable.snow_mini
                    actualId == 611 -> R.drawable.sleet_mini
                    actualId in 612..613 -> R.drawable.rain_mini
                    actualId == 620 -> R.drawable.rain_mini
                    actualId == 615 || actualId == 616 -> R.drawable.rain_mini
                    else -> R.drawable.snow_mini
                }
            7 -> // Atmosphere
                when {
                    actualId == 701 -> R.drawable.fog_mini
                    actualId == 711 -> R.drawable.smoke_mini
                    actualId == 721 -> R.drawable.dayhaze_mini
                    actualId == 731 || actualId == 761 || actualId == 762 -> R.drawable.dust_mini
                    actualId == 741 -> R.drawable.fog_mini
                    actualId == 751 -> R.drawable.sandstorm_mini
                    actualId == 771 -> R.drawable.cloudygusts_mini
                    actualId == 781 -> R.drawable.tornado_mini
                    else -> R.drawable.fog_mini
                }
            8 -> // Clouds
                when {
                    actualId == 800 -> {
                        if (isDay) // Day
                            R.drawable.daysunny_mini
                        else
                            R.drawable.nightclear_mini
                    }
                    isDay -> R.drawable.daycloudy_mini
                    else -> R.drawable.nightcloudy_mini
                }
            else -> // Clear
                R.drawable.daysunny_mini
        }
    }

    /**
     * A coarser mapping: only group 8 looks at the exact id and isDay, groups 3 and 5 share
     * rain_simple, and group 7 uses suncloud_simple.
     */
    fun getWeatherConditionIconResId(actualId: Int, isDay: Boolean): Int {
        val weatherCondition = actualId / 100

        return when(weatherCondition) { // Day or night
            2 -> // Lighting
                R.drawable.lighting_simple
            3 -> // Sprinkle
                R.drawable.rain_simple
            5 -> // Rain
                R.drawable.rain_simple
            6 -> // Snow
                R.drawable.snow_simple
            7 -> // Atmosphere
                R.drawable.suncloud_simple
            8 -> // Clouds
                when {
                    actualId == 800 -> {
                        if (isDay) // Day
                            R.drawable.day_simple
                        else
                            R.drawable.moon_simple
                    }
                    isDay -> R.drawable.suncloud_simple
                    else -> R.drawable.cloud_simple
                }
            else -> // Clear
                R.drawable.day_simple
        }
    }

    /**
     * Stored as the enum constant's name; valueOf throws IllegalArgumentException for a stored
     * string that matches no constant, and Celsius is used when nothing is stored.
     */
    var tempUnit: TemperatureUnit
        get() = TemperatureUnit.valueOf(getString(KEY_TEMPERATURE_UNIT, TemperatureUnit.Celsius.name))
        set(value) = putString(KEY_TEMPERATURE_UNIT, value.name)

    var speedUnit: SpeedUnit
        get() = SpeedUnit.valueOf(getString(KEY_SPEED_UNIT, SpeedUnit.MetersPerSecond.name))
        set(value) = putString(KEY_SPEED_UNIT, value.name)

    var pressureUnit: PressureUnit
        get() = PressureUnit.valueOf(getString(KEY_PRESSURE_UNIT, PressureUnit.HPa.name))
        set(value) = putString(KEY_PRESSURE_UNIT, value.name)

    var distanceUnit: DistanceUnit
        get() = DistanceUnit.valueOf(getString(KEY_DISTANCE_UNIT, DistanceUnit.Meters.name))
        set(value) = putString(KEY_DISTANCE_UNIT, value.name)

    /**
     * The input is in Kelvin; for example, 293.15 gives 20.0 for Celsius, while Kelvin passes the
     * value through unchanged; without the unit, Kelvin uses format_unitless and the other two
     * share format_degree_sign.
     */
    fun formatTemp(context: Context, temperature: Double, withUnit: Boolean = false): String {
        return when(tempUnit) {
            TemperatureUnit.Kelvin -> if (withUnit)
                context.getString(R.string.format_kelvin, temperature)
            else
                context.getString(R.string.format_unitless, temperature)
            TemperatureUnit.Celsius -> if (withUnit)
                context.getString(R.string.format_celsius, kelvinToCelsius(temperature))
            else
                context.getString(R.string.format_degree_sign, kelvinToCelsius(temperature))
            TemperatureUnit.Fahrenheit -> if (withUnit)
                context.getString(R.string.format_fahrenheit, kelvinToFahrenheit(temperature))
            else
                context.getString(R.string.format_degree_sign, kelvinToFahrenheit(temperature))
        }
    }

    /**
     * Applies the same conversion as formatTemp but returns a Float number instead of text.
     */
    fun getTemperatureValue(temperature: Double): Float = when(tempUnit) {
        TemperatureUnit.Kelvin -> temperature
        TemperatureUnit.Celsius ->  kelvinToCelsius(temperature)
        TemperatureUnit.Fahrenheit -> kelvinToFahrenheit(temperature)
    }.toFloat()

    /**
     * Uses the pattern picked at construction from the 24-hour setting.
     */
    fun formatTime(calendar: Calendar): String = DateFormat.format(timeFormat, calendar).toString()

    /**
     * For example, 300 K gives (26.85) * 9 / 5 + 32 = 80.33.
     */
    fun kelvinToFahrenheit(temperature: Double): Double =
            (temperature - 273.15) * 9 / 5 + 32

    fun kelvinToCelsius(temperature: Double): Double =
            temperature - 273.15

    /**
     * DAY_OF_WEEK returns 1 to 7, which lines up with the filled slots of the weekday array.
     */
    fun formatDay(calendar: Calendar): String {
        return weekDays[calendar.get(Calendar.DAY_OF_WEEK)]
    }

    fun formatShortDay(calendar: Calendar): String {
        return weekDaysShort[calendar.get(Calendar.DAY_OF_WEEK)]
    }

    /**
     * Multiplies the raw speed by the unit's koef, then fills the unit's format string with that
     * value and the unit's localized short name.
     */
    fun formatSpeed(context: Context, speed: Double): String =
            context.getString(
                    speedUnit.formatResId,
                    speed * speedUnit.koef,
                    context.getString(speedUnit.shortNameResId))

    /**
     * Same pattern as formatSpeed, but the label comes from nameResId instead of a short name.
     */
    fun formatPressure(context: Context, pressure: Double): String =
            context.getString(
                    pressureUnit.formatResId,
                    pressure * pressureUnit.koef,
                    context.getString(pressureUnit.nameResId))

    /**
     * Applies the same multiplication as formatPressure but returns a Float.
     */
    fun getPressureValue(pressure: Double) = (pressure * pressureUnit.koef).toFloat()

    fun formatDistance(context: Context, distance: Double): String =
            context.getString(
                    distanceUnit.formatResId,
                    distance * distanceUnit.koef,
                    context.getString(distanceUnit.shortNameResId))

    fun getSpeedValue(speed: Double) = (speed * speedUnit.koef).toFloat()

    var foregroundNotificationOn: Boolean
        get() = getBoolean(KEY_FOREGROUND_NOTIFICATION_ON)
        set(value) = putBoolean(KEY_FOREGROUND_NOTIFICATION_ON, value)

    /**
     * The foreground notification and widget refresh indexes both default to
     * NOTIFICATIONS_DEFAULT_REFRESH_INDEX (2).
     */
    var foregroundNotificationsRefreshIndex: Int
        get() = getInt(KEY_FOREGROUND_NOTIFICATIONS_REFRESH_INDEX, NOTIFICATIONS_DEFAULT_REFRESH_INDEX)
        set(value) = putInt(KEY_FOREGROUND_NOTIFICATIONS_REFRESH_INDEX, value)

    var widgetRefreshIndex: Int
        get() = getInt(KEY_WIDGET_REFRESH_INDEX, NOTIFICATIONS_DEFAULT_REFRESH_INDEX)
        set(value) = putInt(KEY_WIDGET_REFRESH_INDEX, value)

    // NOTIFICATIONS
    var areNotificationsOn: Boolean
        get() = getBoolean(KEY_NOTIFICATIONS_ON, false)
        set(value) = putBoolean(KEY_NOTIFICATIONS_ON, value)

    /**
     * Together with notificationsMinute this defaults to 9:00.
     */
    var notificationsHour: Int
        get() = getInt(KEY_NOTIFICATIONS_HOUR, NOTIFICATIONS_DEFAULT_HOUR)
        set(value) = putInt(KEY_NOTIFICATIONS_HOUR, value)

    var notificationsMinute: Int
        get() = getInt(KEY_NOTIFICATIONS_MINUTE, 0)
        set(value) = putInt(KEY_NOTIFICATIONS_MINUTE, value)

    // Clicks
    var clicks: Int
        get() = getInt(KEY_CLICKS)
        set(value) = putInt(KEY_CLICKS, value)

    // ALARMS
    var alarmTime: Long
        get() {
            // The default is worked out on each read as today at 9:00:00.000 local time, even when
            // that time has already passed; it applies only while nothing is stored.
            val calendar = Calendar.getInstance()
            calendar[Calendar.HOUR_OF_DAY] = NOTIFICATIONS_DEFAULT_HOUR
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            return getLong(ALARM_TIME, calendar.timeInMillis)
        }
        set(value) = putLong(ALARM_TIME, value)

    /**
     * Defaults to true when nothing is stored.
     */
    var isAlarmEnabled: Boolean
        get() = getBoolean(ALARM_ENABLED, true)
        set(value) = putBoolean(ALARM_ENABLED, value)

    /**
     * Removes the time, the enabled flag and the seven keys alarm_forDay_0 to alarm_forDay_6 in
     * one editor and a single commit, so they are written together; afterwards the getters return
     * their defaults again.
     */
    fun removeAlarm() {
        val editor = prefs.edit()
        editor
                .remove(ALARM_TIME)
                .remove(ALARM_ENABLED)

        var i = 0
        while (i <= 6) {
            editor.remove("alarm_forDay_$i")
            i++
        }
        editor.commit()
    }

    companion object {

        const val M12 = "h:mm a"
        const val M24 = "kk:mm"

        /**
         * Used both to split and to join the city ids, so changing it makes previously stored
         * lists unreadable.
         */
        private const val DELIMITER = ", "

        private const val PREFS_FILENAME = "shared_prefs"

        private const val NOTIFICATIONS_DEFAULT_HOUR = 9
        private const val NOTIFICATIONS_DEFAULT_REFRESH_INDEX = 2

        /**
         * 60,000 ms per minute, 3,600,000 per hour and 86,400,000 per day; the weather delay is
         * 1,800,000 ms and the forecast delay is 21,600,000 ms.
         */
        const val MINUTE_MS = 1000L * 60
        const val HOUR_MS = MINUTE_MS * 60
        const val DAY_MS = HOUR_MS * 24
        private const val WEATHER_UPDATE_DELAY = 30 * MINUTE_MS
        private const val FORECAST_UPDATE_DELAY = 6 * HOUR_MS

        /**
         * Shared by adsConsentAsked, which tests only whether the key is present, and
         * adsConsentGiven, which reads its value.
         */
        private const val KEY_ADS_CONSENTED = "ads_consent_given"

        private const val ARE_ADS_OFF = "ads_off"

        /**
         * Prefixes that have a city id appended to form the per-city weather and forecast keys.
         */
        private const val KEY_WEATHER_FOR_CITY_ID_ = "weather_for_city_id_"
        private const val KEY_FORECAST_FOR_CITY_ID_ = "forecast_for_city_id_"
        private const val KEY_CUR_CITY_ID = "cur_city_id"
        private const val KEY_CITY_IDS = "city_ids"
        private const val KEY_CURRENT_LOCATION_CITY_ID = "current_location_city_id"
        private const val KEY_WIDGET_CITY_ID = "widget_city_id"

        private const val KEY_LAST_LOCATION_UPDATE = "last_location_update"
        private const val KEY_LAST_WEATHER_UPDATE = "last_weather_update"
        private const val KEY_LAST_WIDGET_UPDATE = "last_widget_update"
        private const val KEY_LAST_FORECAST_UPDATE = "last_forecast_update"

        private const val KEY_TEMPERATURE_UNIT = "temperature_unit"
        private const val KEY_SPEED_UNIT = "speed_unit"
        private const val KEY_PRESSURE_UNIT = "pressure_unit"
        private const val KEY_DISTANCE_UNIT = "distance_unit"

        private const val KEY_FOREGROUND_NOTIFICATION_ON = "KEY_FOREGROUND_NOTIFICATION_ON"
        /**
         * The stored key strings are what locate saved values on the device, so editing a string,
         * even one that does not match its constant's name, loses what was saved under it.
         */
        private const val KEY_FOREGROUND_NOTIFICATIONS_REFRESH_INDEX = "KEY_NOTIFICATIONS_REPEAT_INDEX"

        private const val KEY_WIDGET_REFRESH_INDEX = "KEY_WIDGET_INDEX"
        private const val KEY_CLICKS = "clicks"
        // NOTIFICATIONS
        private const val KEY_NOTIFICATIONS_ON = "KEY_NOTIFICATIONS_ON"
        private const val KEY_NOTIFICATIONS_HOUR = "KEY_NOTIFICATIONS_HOUR"
        private const val KEY_NOTIFICATIONS_MINUTE = "KEY_NOTIFICATIONS_MINUTE"

        // ALARMS
        private const val ALARM_ENABLED = "ALARM_ENABLED_"
        private const val ALARM_TIME = "ALARM_TIME_"

        // PERMISSIONS
        private const val KEY_NEVER_SHOW_AGAIN = "never_show_again_"
    }
}
