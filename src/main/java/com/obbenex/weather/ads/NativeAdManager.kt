/*
 * Loads a unified native ad through an AdLoader and places it into a TemplateView on request.
 * refreshAd and populate both set shouldNotifyOnLoad before loading, so the next load result
 * reaches the Callback once. If loadAd throws, fatalError is set, which blocks all later loads,
 * and the error is reported as a failed load. Nothing loads while ads are off in prefs.
 */
package com.obbenex.weather.ads

import android.app.Activity
import android.os.Bundle
import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class NativeAdManager(
        activity: Activity,
        val callback: Callback
) : AdListener(),
        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    interface Callback {
        fun onNativeLoaded()
        fun onNativeFailedToLoad()
    }

    /**
     * Set by refreshAd and populate so that the next load result fires one callback, then cleared.
     */
    private var shouldNotifyOnLoad = false
    /**
     * Holds the latest loaded ad and stays null until the first success.
     */
    private var unifiedNativeAd: UnifiedNativeAd? = null
    /**
     * The manager is both the ad listener and the native ad listener, so load results come back
     * through the overrides below.
     */
    private val nativeAdLoader: AdLoader = AdLoader.Builder(activity, activity.getString(R.string.admob_native))
            .forUnifiedNativeAd(this)
            .withAdListener(this)
            .withNativeAdOptions(
                    NativeAdOptions.Builder()
                            .build())
            .build()
    private var fatalError = false


    fun refreshAd() {
        if (WeatherApp.prefs.areAdsOff) {
            return
        }
        shouldNotifyOnLoad = true
        loadNative()
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        if (shouldNotifyOnLoad) {
            callback.onNativeFailedToLoad()
            shouldNotifyOnLoad = false
        }
    }

    private fun loadNative() {
        // The load is skipped after an earlier exception, while ads are off, or when an ad is
        // already held and another load is in progress.
        if (fatalError || WeatherApp.prefs.areAdsOff || (unifiedNativeAd != null && nativeAdLoader.isLoading)) {
            return
        }
        val adRequestBuilder = AdRequest.Builder()
        if (!WeatherApp.prefs.adsConsentGiven) {
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply {
                putString("npa", "1")
            })
        }
        try {
            nativeAdLoader.loadAd(adRequestBuilder.build())
        } catch (t: Throwable) {
            // The error is treated as permanent, and code 0 only routes it through the normal
            // failure path.
            fatalError = true
            onAdFailedToLoad(0)
        }
    }

    override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
        this.unifiedNativeAd = unifiedNativeAd
        if (shouldNotifyOnLoad) {
            callback.onNativeLoaded()
            shouldNotifyOnLoad = false
        }
    }

    override fun onAdOpened() {
    }

    override fun onAdClosed() {
    }

    fun hasAd() = unifiedNativeAd != null

    fun populate(templateView: TemplateView) {
        // With no ad yet, the view is left unfilled and a load starts. The Callback reports the
        // result so the caller can populate again.
        if (unifiedNativeAd == null) {
            shouldNotifyOnLoad = true
            loadNative()
            return
        }
        unifiedNativeAd?.let {
            templateView.setNativeAd(it)
        }
    }

    companion object {
        private const val TAGG = "bla"
    }
}
