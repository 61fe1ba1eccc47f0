package com.obbenex.weather.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obbenex.weather.R
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Shows a native ad: an "Ad" badge and the ad's headline.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val tvHeadline: TextView

    init {
        View.inflate(context, R.layout.native_ad_template, this)
        tvHeadline = findViewById(R.id.tvAdHeadline)
    }

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        tvHeadline.text = nativeAd.headline
    }
}
