package com.obbenex.weather.data

import com.google.gson.annotations.SerializedName

/**
 * Volume for the last 3 hours, in mm.
 */
data class RainData(
    @SerializedName("3h")
    val _3h: Float?
)
