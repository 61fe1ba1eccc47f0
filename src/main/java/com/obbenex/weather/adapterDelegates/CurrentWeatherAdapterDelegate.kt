/*
 * Renders the current-conditions header row, with its background image, temperature, city name and
 * description. Like the other delegates here, it is chosen by item type and inflates its layout
 * once per view holder with the app typeface applied. On every bind it copies all four fields from
 * the CurrentWeather item.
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

class CurrentWeatherAdapterDelegate(val activity: Activity) : AdapterDelegate<List<DisplayableItem>>() {
    private val inflater: LayoutInflater = activity.layoutInflater

    override fun isForViewType(items: List<DisplayableItem>, position: Int): Boolean {
        return items[position] is CurrentWeather
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_weather_current, parent, false)
        WeatherApp.typefaceTool.setAllTextViewsTypeFace(view)
        return WeatherCurrentViewHolder(view)
    }

    override fun onBindViewHolder(
        items: List<DisplayableItem>,
        position: Int,
        @NonNull holder: RecyclerView.ViewHolder,
        @NonNull payloads: List<Any>
    ) {
        val VH = holder as WeatherCurrentViewHolder
        val w = items[position] as CurrentWeather
        // The image is set on every bind so a recycled holder never keeps the previous item's
        // background.
        VH.ivCurWeatherBg.setImageResource(w.weatherConditionBgResId)
        // The temperature stays a Double until here; only this header passes true as the third
        // argument, while the day rows use the two-argument form.
        VH.tvCurTemperature.text = WeatherApp.prefs.formatTemp(activity, w.temperature, true)
        VH.tvCurCity.text = w.cityName
        VH.tvCurWeather.text = w.weatherDescription
    }

    /**
     * Looks up the four views once per holder so binding does no findViewById calls.
     */
    inner class WeatherCurrentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val ivCurWeatherBg: ImageView = v.findViewById(R.id.ivCurWeatherBg)
        val tvCurTemperature: TextView = v.findViewById(R.id.tvCurTemperature)
        val tvCurCity: TextView = v.findViewById(R.id.tvCurCity)
        val tvCurWeather: TextView = v.findViewById(R.id.tvCurWeather)
    }
}
