/*
 * Distance units for settings, each with label strings, a format string and a factor converting
 * meters into that unit.
 */
package com.obbenex.weather.app

import com.obbenex.weather.R

enum class DistanceUnit (
    val nameResId: Int,
    val shortNameResId: Int,
    val formatResId: Int,
    val koef: Double
) {
    Meters (R.string.setting_unit_m, R.string.short_unit_m, R.string.format_unit_0, 1.0),
    /**
     * For example, 5000 m × 1/1000 gives 5 km.
     */
    Kilometers (R.string.setting_unit_km, R.string.short_unit_km, R.string.format_unit_1, 1.0 / 1000),
    Miles (R.string.setting_unit_mi, R.string.short_unit_mi, R.string.format_unit_1, 0.000621371)
}
