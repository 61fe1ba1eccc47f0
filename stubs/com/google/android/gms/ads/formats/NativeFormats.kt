/*
 * Stand-in for the native-ad formats of the Google Mobile Ads SDK (see GoogleMobileAds.kt).
 */
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}

class UnifiedNativeAd(val headline: String) {
    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd)
    }
}
