/*
 * Temperature units with a settings label and a short label; unlike the other unit enums, they
 * carry no conversion factor.
 */
package com.obbenex.weather.app

import com.obbenex.weather.R

enum class TemperatureUnit (
    val nameResId: Int,
    val shortNameResId: Int
) {
    Celsius (R.string.setting_unit_Celsius, R.string.short_unit_celsius),
    Fahrenheit (R.string.setting_unit_Fahrenheit, R.string.short_unit_fahrenheit),
    Kelvin (R.string.setting_unit_Kelvin, R.string.short_unit_kelvin)
}
