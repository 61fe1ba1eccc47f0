/*
 * Renders one title/value pair as a row in a list of mixed displayable items. The
 * adapter-delegates library calls isForViewType to find which delegate owns a position. It then
 * calls onCreateViewHolder to inflate the row and onBindViewHolder to copy the item's two strings
 * into the cached text views.
 */
package com.obbenex.weather.adapterDelegates

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView

import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate

class CharacteristicAdapterDelegate(val activity: Activity) : AdapterDelegate<List<DisplayableItem>>() {
    private val inflater: LayoutInflater = activity.layoutInflater

    /**
     * Claims a position only when its item is a CharacteristicWeather, so the casts in
     * onBindViewHolder hold for every position routed here.
     */
    override fun isForViewType(items: List<DisplayableItem>, position: Int): Boolean {
        return items[position] is CharacteristicWeather
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_weather_characteristic, parent, false)
        // The typeface is applied once per created view holder, not on each bind, so recycled rows
        // keep it.
        WeatherApp.typefaceTool.setAllTextViewsTypeFace(view)
        return WeatherCharacteristicViewHolder(view)
    }

    override fun onBindViewHolder(
        items: List<DisplayableItem>,
        position: Int,
        @NonNull holder: RecyclerView.ViewHolder,
        @NonNull payloads: List<Any>
    ) {
        // Both casts rely on isForViewType having matched this position and on this delegate
        // having created the holder.
        val VH = holder as WeatherCharacteristicViewHolder
        val w = items[position] as CharacteristicWeather
        VH.tvTitle.text = w.title
        VH.tvValue.text = w.value
    }

    inner class WeatherCharacteristicViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView = v.findViewById(R.id.tvTitle)
        val tvValue: TextView = v.findViewById(R.id.tvValue)
    }
}
