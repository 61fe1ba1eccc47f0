/*
 * Renders a row that holds its own horizontally scrolling list of hourly forecasts. The outer list
 * selects this delegate for HourlyWeatherList items. On bind, the row's inner RecyclerView gets a
 * HourlyWeatherAdapter built from the item's list, plus a horizontal LinearLayoutManager.
 */
package com.obbenex.weather.adapterDelegates

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.NonNull
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obbenex.weather.R
import com.obbenex.weather.adapters.HourlyWeatherAdapter
import com.obbenex.weather.app.WeatherApp
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate

class HourlyHorizontalListAdapterDelegate(private val activity: Activity) :
    AdapterDelegate<List<DisplayableItem>>() {
    private val inflater: LayoutInflater = activity.layoutInflater

    override fun isForViewType(
        items: List<DisplayableItem>,
        position: Int
    ): Boolean {
        return items[position] is HourlyWeatherList
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(
            R.layout.item_weather_hourly_list, parent,
            false
        )
        WeatherApp.typefaceTool.setAllTextViewsTypeFace(view)
        return HourlyWeatherViewHolder(view)
    }

    override fun onBindViewHolder(
        items: List<DisplayableItem>,
        position: Int,
        @NonNull holder: RecyclerView.ViewHolder,
        @NonNull payloads: List<Any>
    ) {
        val VH = holder as HourlyWeatherViewHolder
        val l = items[position] as HourlyWeatherList
        // A new adapter is built on every bind instead of reusing the old one, so a recycled row
        // always shows the hours of the item now bound.
        VH.rvHourlyWeather.adapter = HourlyWeatherAdapter(activity, l.list)
        // reverseLayout is false, so the first entry of the list sits at the start edge.
        VH.rvHourlyWeather.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Unlike the other holders this is a nested, not inner, class, so it holds no reference to the
     * delegate.
     */
    class HourlyWeatherViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        var rvHourlyWeather: RecyclerView = itemView.findViewById(R.id.rvWeatherHourly)

    }
}
