package com.obbenex.weather.activities

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

abstract class BannerActivity : AppCompatActivity() {

    /**
     * ON CREATE
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before findViewById, and the layout must hold a FrameLayout with id
        // adBanner.
        setContentView(layoutId)

        val adBanner = findViewById<FrameLayout>(R.id.adBanner)
        /* Load our banner only if ads have not been disabled */
        if (WeatherApp.prefs.areAdsOff) {
            adBanner.setVisibility(View.GONE)
        } else {
            adBanner.setVisibility(View.VISIBLE)
            val adView: AdView
            if (adBanner.childCount == 0) {
                adView = AdView(this)
                adBanner.addView(adView)
            } else {
                // Reuses an existing banner view; the first child of adBanner must be an AdView or
                // this cast throws.
                adView = adBanner.getChildAt(0) as AdView
            }
            adView.adUnitId = this.getString(R.string.admob_banner_id)
            adView.adSize = adSize
            val builder = AdRequest.Builder()

            // Start with non-personalized if user has not agreed
            if (!WeatherApp.prefs.adsConsentGiven) {
                val extras = Bundle()
                // Asks for non-personalized ads until consent is recorded.
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(
                    AdMobAdapter::class.java,
                    extras
                )
            }
            // Load the banner ad
            adView.loadAd(builder.build())
        }
        WeatherApp.typefaceTool.setAllTextViewsTypeFace(window.decorView)
    }

    /**
     * ON RESUME
     */
    override fun onResume() {
        super.onResume()
        // onCreate checks the setting only once, so this hides the banner if ads were turned off
        // later.
        if (WeatherApp.prefs.areAdsOff) hideBanner()
    }

    /**
     * HIDE THE ADVERT BANNER
     */
    fun hideBanner() {
        findViewById<FrameLayout>(R.id.adBanner).setVisibility(View.GONE)
    }

    /**
     * BANNER ADVERTISING SIZE
     */
    private val adSize: AdSize by lazy {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adViewFrame = findViewById<FrameLayout>(R.id.adBanner)
        // adSize is first read in onCreate, before layout, so this width is usually 0.
        var adWidthPixels = adViewFrame.width.toFloat()
        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // Converts pixels to dp, e.g. 1080 px at density 2.75 gives 392.
        val adWidth = (adWidthPixels / density).toInt()
        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * The layout must contain the adBanner FrameLayout.
     */
    abstract var layoutId: Int
}
