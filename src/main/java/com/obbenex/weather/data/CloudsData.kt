/*
 * Cloud data with a single value kept as a string.
 */
package com.obbenex.weather.data

data class CloudsData(
    val all: String
)
