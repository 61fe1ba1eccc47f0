/*
 * Speed units with a settings label, a short label, a format string and a factor converting meters
 * per second into that unit.
 */
package com.obbenex.weather.app

import com.obbenex.weather.R

enum class SpeedUnit (
    val nameResId: Int,
    val shortNameResId: Int,
    val formatResId: Int,
    val koef: Double
) {
    MetersPerSecond (R.string.setting_unit_mps, R.string.short_unit_mps, R.string.format_unit_0, 1.0),
    /**
     * For example, 10 m/s × 3.6 gives 36 km/h.
     */
    KilometersPerHour (R.string.setting_unit_kph, R.string.short_unit_kph, R.string.format_unit_1, 3.6),
    MilesPerHour (R.string.setting_unit_mph, R.string.short_unit_mph, R.string.format_unit_1, 2.23693629205),
    Knots (R.string.setting_unit_kn, R.string.short_unit_kn, R.string.format_unit_1, 1.943844)
}
