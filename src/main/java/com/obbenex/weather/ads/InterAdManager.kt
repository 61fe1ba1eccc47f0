/*
 * Manages one interstitial ad for an activity. loadInterstitial preloads it, and showInterstitial
 * either shows it at once or records a pending show that the load listener completes. The
 * shouldShowInter flag joins these two paths, so a show asked for during loading is served when
 * the load ends, or reported through InterCallback if it fails. With ads off in prefs, a show
 * request reports readiness at once and shows nothing.
 */
package com.obbenex.weather.ads

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class InterAdManager(
        private val activity: AppCompatActivity,
        private val callback: InterCallback,
        private val interIdResId: Int = R.string.admob_inter_id) {

    private val interstitialAd: InterstitialAd = InterstitialAd(activity)
    /**
     * True while a show has been asked for but no ad is loaded yet. It is cleared once the ad is
     * shown or the load fails.
     */
    private var shouldShowInter = false

    fun isInterReady() = interstitialAd.isLoaded

    init {
        interstitialAd.adUnitId = this.activity.getString(interIdResId)
        // Only a load with a pending show notifies on success or failure, so a plain preload stays
        // silent.
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (shouldShowInter) {
                    showInterstitial()
                    shouldShowInter = false
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (shouldShowInter) {
                    callback.onInterFailedToLoad()
                    shouldShowInter = false
                }
            }

            override fun onAdClosed() {
                callback.onInterClosed()
            }

            // Opening the ad sends the same ready signal used when ads are off.
            override fun onAdOpened() {
                callback.onInterReadyToShow()
            }
        }
    }

    fun loadInterstitial() {
        if (WeatherApp.prefs.areAdsOff) {
            return
        }
        // Prevents a second request while an ad is cached or a load is in flight.
        if (interstitialAd.isLoaded || interstitialAd.isLoading) {
            return
        }
        val adRequestBuilder = AdRequest.Builder()
        // Without stored personalized consent, the npa extra asks AdMob for non-personalized ads.
        if (!WeatherApp.prefs.adsConsentGiven) {
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply {
                putString("npa", "1")
            })
        }
        interstitialAd.loadAd(adRequestBuilder.build())
    }

    fun showInterstitial() {
        if (WeatherApp.prefs.areAdsOff) {
            callback.onInterReadyToShow()
            return
        }
        when {
            interstitialAd.isLoaded -> {
                interstitialAd.show()
                shouldShowInter = false
            }
            // The listener shows the ad when this load finishes.
            interstitialAd.isLoading -> {
                shouldShowInter = true
            }
            else -> { // not loaded and not loading
                // The flag is set before loading so that onAdLoaded or onAdFailedToLoad sees the
                // pending show.
                shouldShowInter = true
                loadInterstitial()
            }
        }
    }

}
