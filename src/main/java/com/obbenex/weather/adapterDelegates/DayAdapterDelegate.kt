/*
 * Renders one forecast day row with a day label, low and high temperatures and a condition icon,
 * all taken from a DayWeather item. Views are inflated and given the app typeface once per holder.
 * Each bind then rewrites every field from the item at that position.
 */
package com.obbenex.weather.adapterDelegates

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView

import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate

class DayAdapterDelegate(val activity: Activity) : AdapterDelegate<List<DisplayableItem>>() {
    private val inflater: LayoutInflater = activity.layoutInflater

    override fun isForViewType(items: List<DisplayableItem>, position: Int): Boolean {
        return items[position] is DayWeather
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_weather_day, parent, false)
        WeatherApp.typefaceTool.setAllTextViewsTypeFace(view)
        return WeatherDayViewHolder(view)
    }

    override fun onBindViewHolder(
        items: List<DisplayableItem>,
        position: Int,
        @NonNull holder: RecyclerView.ViewHolder,
        @NonNull payloads: List<Any>
    ) {
        val VH = holder as WeatherDayViewHolder
        val w = items[position] as DayWeather
        // The label is the "today" string resource when isToday is set, otherwise the calendar
        // formatted by prefs.formatDay. In both cases capitalize() upper-cases only a lowercase
        // first character, so "monday" becomes "Monday".
        VH.tvDay.text = (if (w.isToday) activity.getString(R.string.today) else WeatherApp.prefs.formatDay(w.calendar))
            .capitalize()
        // Low and high go through the same formatter, so both show the same units and layout.
        VH.tvTempLow.text = WeatherApp.prefs.formatTemp(activity, w.tempMin)
        VH.tvTempHigh.text = WeatherApp.prefs.formatTemp(activity, w.tempMax)
        VH.ivWeatherIcon.setImageResource(w.iconResId)
    }

    /**
     * Caches the four row views so each bind only sets their contents.
     */
    inner class WeatherDayViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvDay: TextView = v.findViewById(R.id.tvDay)
        val tvTempLow: TextView = v.findViewById(R.id.tvTempLow)
        val tvTempHigh: TextView = v.findViewById(R.id.tvTempHigh)
        val ivWeatherIcon: ImageView = v.findViewById(R.id.ivWeatherIcon)
    }
}
