/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. Only the members the app
 * calls. Nothing goes to a network: every load answers on the main thread with a plain
 * placeholder ad (a banner showing the word "Ad", a native ad with a headline, an interstitial
 * whose show() opens a dialog and closes it at once).
 */
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

internal fun answer(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object MobileAds {
    fun initialize(context: Context) {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdRequest private constructor(val extras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = apply { extras[adapterClass] = networkExtras }

        fun build() = AdRequest(extras)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

/** A banner: once loaded it shows the word "Ad". */
class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null

    fun loadAd(request: AdRequest) {
        answer {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.parseColor("#FFE082"))
            minHeight = ((adSize?.height ?: 50) * resources.displayMetrics.density).toInt()
        }
    }
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        answer {
            isLoading = false
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    /** Opens a dialog showing "Ad" and, there being nothing to watch, closes it at once. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        val dialog = Dialog(context).apply { setContentView(TextView(context).apply { text = "Ad" }) }
        dialog.show()
        adListener?.onAdOpened()
        dialog.dismiss()
        adListener?.onAdClosed()
    }
}

class AdLoader private constructor(
    private val nativeListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        answer {
            isLoading = false
            nativeListener?.onUnifiedNativeAdLoaded(UnifiedNativeAd("Ad: weather everywhere"))
            adListener?.onAdLoaded()
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var nativeListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { nativeListener = listener }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(nativeListener, adListener)
    }
}
