/*
 * Renders NativeAdItem rows for a delegate-based RecyclerView adapter. Creating a holder inflates
 * the ad layout and applies the app typeface. Each bind starts a fresh ad request, and its
 * callback either shows the ad or hides it.
 */
package com.obbenex.weather.adapterDelegates

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.obbenex.weather.R
import com.obbenex.weather.ads.NativeAdManagerForDelegate
import com.obbenex.weather.ads.TemplateView
import com.obbenex.weather.app.WeatherApp
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate

class NativeAdAdapterDelegate(val activity: Activity) : AdapterDelegate<List<DisplayableItem>>() {

    private val inflater = activity.layoutInflater

    /**
     * Only NativeAdItem positions are claimed; the item's cityId is never read here.
     */
    override fun isForViewType(items: List<DisplayableItem>, position: Int): Boolean = items[position] is NativeAdItem

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return NativeAdViewHolder(inflater.inflate(R.layout.item_weather_native_ad, parent, false).apply {
            WeatherApp.typefaceTool.setAllTextViewsTypeFace(this)
        })
    }

    override fun onBindViewHolder(items: List<DisplayableItem>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        // The cast holds because this delegate only binds holders made by its own
        // onCreateViewHolder.
        holder as NativeAdViewHolder
        // A new manager is built on every bind, so a recycled holder requests another ad each
        // time.
        NativeAdManagerForDelegate(activity, holder.nativeAd, object : NativeAdManagerForDelegate.Callback {
            override fun onNativeLoaded() {
                holder.nativeAdContainer.setBackgroundResource(R.drawable.b2)
                holder.nativeAd.visibility = View.VISIBLE
            }

            override fun onNativeFailedToLoad() {
                holder.nativeAdContainer.background = null
                // GONE rather than INVISIBLE collapses the row instead of leaving a blank gap.
                holder.nativeAd.visibility = View.GONE
            }
        }).refreshAd()
    }

    inner class NativeAdViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val nativeAd: TemplateView = v.findViewById(R.id.nativeAd)
        val nativeAdContainer: FrameLayout = v.findViewById(R.id.native_ad_container)
    }
}
