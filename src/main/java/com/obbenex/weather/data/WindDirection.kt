package com.obbenex.weather.data

import android.content.Context
import com.obbenex.weather.R

/**
 * The eight compass points, each covering 45 degrees centred on its bearing.
 */
enum class WindDirection(private val nameResId: Int) {
    N(R.string.wind_n),
    NE(R.string.wind_ne),
    E(R.string.wind_e),
    SE(R.string.wind_se),
    S(R.string.wind_s),
    SW(R.string.wind_sw),
    W(R.string.wind_w),
    NW(R.string.wind_nw);

    fun getLocalizedString(context: Context): String = context.getString(nameResId)
}

/**
 * Example: 350 and 10 both give N, 100 gives E.
 */
fun byDegree(deg: Double): WindDirection {
    val index = Math.floorMod(Math.round(deg / 45).toInt(), 8)
    return WindDirection.values()[index]
}
