/*
 * Pressure units with a label, a format string and a factor from hectopascals, so 1013 hPa × 0.1
 * gives 101.3 kPa.
 */
package com.obbenex.weather.app

import com.obbenex.weather.R

enum class PressureUnit (
    val nameResId: Int,
    val formatResId: Int,
    val koef: Double) {
    HPa (R.string.short_unit_hpa, R.string.format_unit_0, 1.0),
    KPa (R.string.short_unit_kpa, R.string.format_unit_0, 0.1),
    MmHg (R.string.short_unit_mmhg, R.string.format_unit_0, 0.750061561303),
    InHg (R.string.short_unit_inhg, R.string.format_unit_1, 0.0295299830714)
}
