/*
 * Events that InterAdManager reports about its interstitial.
 */
package com.obbenex.weather.ads

interface InterCallback {
    fun onInterReadyToShow()
    fun onInterFailedToLoad()
    fun onInterClosed()
}
