/*
 * Adapter item marking a native ad slot, carrying a city id.
 */
package com.obbenex.weather.adapterDelegates

data class NativeAdItem(val cityId: Long) : DisplayableItem
