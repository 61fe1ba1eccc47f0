/*
 * Loads a unified native ad and, when a requested load succeeds, fills and reveals the
 * TemplateView given at construction. refreshAd and populate set shouldNotifyOnLoad before
 * loading. onUnifiedNativeAdLoaded then calls the Callback and populate in turn, and populate
 * makes the view visible. If loadAd throws, fatalError is set, which stops later loads, and the
 * error is reported as a failure. Nothing loads while ads are off in prefs.
 */
package com.obbenex.weather.ads

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class NativeAdManagerForDelegate(
        activity: Activity,
        private val templateView: TemplateView,
        val callback: Callback
) : AdListener(),
        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    interface Callback {
        fun onNativeLoaded()
        fun onNativeFailedToLoad()
    }

    /**
     * Marks a pending request: the next load result fires the Callback once and, on success, fills
     * templateView.
     */
    private var shouldNotifyOnLoad = false
    private var unifiedNativeAd: UnifiedNativeAd? = null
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
        // The load is skipped after an earlier exception, while ads are off, or when an ad is held
        // and another load is in progress.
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
            // The view is filled only when a request is pending. Otherwise the ad is stored for a
            // later populate.
            populate(templateView)
            // Reset last. populate leaves the flag alone when an ad is present, so it stays set
            // until this line.
            shouldNotifyOnLoad = false
        }
    }

    override fun onAdOpened() {
    }

    override fun onAdClosed() {
    }

    fun hasAd() = unifiedNativeAd != null

    fun populate(templateView: TemplateView) {
        // No ad yet, so a load starts. When it succeeds, the load callback populates the
        // constructor's view, which may differ from this argument.
        if (unifiedNativeAd == null) {
            shouldNotifyOnLoad = true
            loadNative()
            return
        }
        unifiedNativeAd?.let {
            templateView.setNativeAd(it)
            // The view becomes visible only once an ad is set, and this class never hides it
            // again.
            templateView.visibility = View.VISIBLE

        }
    }

    companion object {
        private const val TAGG = "bla"
    }
}
