/*
 * Shows hourly forecast entries in a RecyclerView, one row per HourlyWeather with its time,
 * temperature and icon. Time and temperature are formatted through WeatherApp.prefs. A weekday
 * prefix marks each row where the date changes from the row before.
 */
package com.obbenex.weather.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obbenex.weather.R
import com.obbenex.weather.adapterDelegates.HourlyWeather
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.sameDay

import java.text.DateFormatSymbols
import java.util.Calendar

class HourlyWeatherAdapter (
        val activity: Activity,
        private val list: List<HourlyWeather>
) : RecyclerView.Adapter<HourlyWeatherAdapter.WeatherHourViewHolder>() {

    private val inflater = activity.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherHourViewHolder {
        val view = inflater.inflate(R.layout.item_weather_hour, parent, false)
        WeatherApp.typefaceTool.setAllTextViewsTypeFace(view)
        return WeatherHourViewHolder(view)
    }

    override fun onBindViewHolder(holder: WeatherHourViewHolder, position: Int) {
        val weather = list[position]

        // Only the first row of each new day gets the prefix, and position 0 gets none.
        // shortWeekdays is indexed by the DAY_OF_WEEK values 1 to 7 in the default locale.
        // Example: entries at 23:00 Monday and 00:00 Tuesday show the second one as the short
        // Tuesday name, a comma, then its time.
        val day = when {
            position == 0 -> ""
            weather.calendar.sameDay(list[position - 1].calendar) -> ""
            else -> DateFormatSymbols().shortWeekdays[weather.calendar.get(Calendar.DAY_OF_WEEK)] + ", "
        }

        holder.tvHour.text = day + WeatherApp.prefs.formatTime(weather.calendar)
        holder.tvTemp.text = WeatherApp.prefs.formatTemp(activity, weather.temp)
        holder.ivWeatherIcon.setImageResource(weather.iconResId)
    }

    override fun getItemCount() = list.size

    /**
     * Looks up the row's three views once at creation, so binding does not search the layout
     * again.
     */
    class WeatherHourViewHolder(v: View,
                                val tvHour: TextView = v.findViewById(R.id.tvHour),
                                val ivWeatherIcon: ImageView = v.findViewById(R.id.ivWeatherIcon),
                                val tvTemp: TextView = v.findViewById(R.id.tvTemp)
    ) : RecyclerView.ViewHolder(v)
}
