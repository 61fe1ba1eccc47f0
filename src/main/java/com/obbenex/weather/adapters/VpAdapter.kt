/*
 * Builds one page per saved city for a paging RecyclerView, and each page holds its own nested
 * list of weather items. refresh() reloads city ids, current weather and forecast snapshots from
 * WeatherApp.prefs into the maps. onBindViewHolder then turns one city's data into an ordered
 * DisplayableItem list and hands it to that page's WeatherAdapter. The same bind attaches a scroll
 * listener that fades the page toolbar in as the first item scrolls away. The list starts empty,
 * so no page shows until refresh() has run.
 */
package com.obbenex.weather.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obbenex.weather.R
import com.obbenex.weather.adapterDelegates.CharacteristicWeather
import com.obbenex.weather.adapterDelegates.CurrentWeather
import com.obbenex.weather.adapterDelegates.DayWeather
import com.obbenex.weather.adapterDelegates.DisplayableItem
import com.obbenex.weather.adapterDelegates.HourlyWeather
import com.obbenex.weather.adapterDelegates.HourlyWeatherList
import com.obbenex.weather.adapterDelegates.NativeAdItem
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.cityTime
import com.obbenex.weather.app.currentCityTime
import com.obbenex.weather.app.getToolbarBgColor
import com.obbenex.weather.app.sameDay
import com.obbenex.weather.data.CurWeatherData
import com.obbenex.weather.data.Forecast
import com.obbenex.weather.stickyLayout.StickyHeadersLinearLayoutManager
import java.util.Calendar

class VpAdapter(private val activity: Activity) : RecyclerView.Adapter<VpAdapter.ViewHolder>() {

    /**
     * Sets the page order: position n shows cityIds[n], and both maps are keyed by these ids. A
     * city missing from a map leaves that part of its page empty.
     */
    private val cityIds = ArrayList<Long>()
    private val curWeatherMap = mutableMapOf<Long, CurWeatherData>()
    private val forecastMap = mutableMapOf<Long, Forecast>()
    private val lineResIdsMap = mutableMapOf<Long, Int>()
    /**
     * Height of the first nested item, taken on the first scroll that finds a child and then kept.
     * It is one field for the whole adapter, so every page compares against the same value.
     */
    private var firstChildHeight = 0f

    override fun getItemCount(): Int = cityIds.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rootView: View = LayoutInflater.from(activity).inflate(R.layout.item_nested_recyclerviews, parent, false)
        WeatherApp.typefaceTool.setAllTextViewsTypeFace(rootView)
        val viewHolder = ViewHolder(rootView)

        // The toolbar starts hidden, and the scroll listener sets its alpha later.
        viewHolder.toolbar.alpha = 0f
        // Each holder owns its nested adapter, and onBindViewHolder only swaps its items.
        viewHolder.rvWeather.adapter = WeatherAdapter(activity)
        val layoutManager = StickyHeadersLinearLayoutManager<Any>(activity)
        layoutManager.stickyHeaderTranslationY = activity.resources.getDimension(R.dimen._48sdp)
        viewHolder.rvWeather.layoutManager = layoutManager

        return viewHolder
    }

    /**
     * Rebuilds the nested list from scratch on every bind. The order is CurrentWeather, the hourly
     * strip, one DayWeather per calendar day, an optional ad, then the characteristic rows.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val displayableItems = mutableListOf<DisplayableItem>()
        val characteristicWeatherList = mutableListOf<CharacteristicWeather>()
        val cityId = cityIds[position]
        val curWeather: CurWeatherData? = curWeatherMap[cityId]
        if (curWeather != null) {
            val city = curWeather.getCity()
            val weatherDescription = curWeather.weatherDescription
            val isDayTime = curWeather.isDayTime()
            holder.tvCityName.text = city
            holder.tvWeatherText.text = weatherDescription
            holder.toolbar.setBackgroundColor(getToolbarBgColor(activity, isDayTime))

            displayableItems += CurrentWeather(
                curWeather.temperature, city, weatherDescription, curWeather.getBgResId()
            )

            // The leading number is a sort key, and the rows are sorted by it at the end. So
            // sunrise (0) and sunset (1) come before humidity (2) even though they are added
            // later.
            characteristicWeatherList += CharacteristicWeather(
                2, activity.getString(R.string.humidity), curWeather.getFormattedHumidity(activity)
            )

            characteristicWeatherList += CharacteristicWeather(
                3, activity.getString(R.string.wind), curWeather.getFormattedWindInfo(activity)
            )

            characteristicWeatherList += CharacteristicWeather(
                4, activity.getString(R.string.feels_like), WeatherApp.prefs.formatTemp(activity, curWeather.feelsLike))

            characteristicWeatherList += CharacteristicWeather(
                5, activity.getString(R.string.pressure), curWeather.getFormattedPressure(activity))

            characteristicWeatherList += CharacteristicWeather(
                6, activity.getString(R.string.visibility), curWeather.getFormattedVisibility(activity))
        } else {
            // A recycled holder may still show another city's header, so it is cleared.
            holder.tvCityName.text = ""
            holder.tvWeatherText.text = ""
            holder.toolbar.background = null
        }

        val forecast: Forecast? = forecastMap[cityId]
        if (forecast != null) {

            characteristicWeatherList += CharacteristicWeather(
                0, activity.getString(R.string.sunrise), forecast.getFormattedSunrise())

            characteristicWeatherList += CharacteristicWeather(
                1, activity.getString(R.string.sunset), forecast.getFormattedSunset())

            val currentCityTime = currentCityTime(forecast.city.timezoneMs)
            val forecastDatas = forecast.list
            val hourlyWeatherList = mutableListOf<HourlyWeather>()
            // The list object is added now and filled during the loop below, so the item ends up
            // holding every hour.
            displayableItems += HourlyWeatherList(hourlyWeatherList)
            // Days are grouped in the city's own time zone, so entries split into days at the
            // city's local midnight.
            var prevDayTimestamp = cityTime(forecastDatas[0].timestamp, forecast.city.timezoneMs)
            // When the first forecast day is today, the range is seeded with the current
            // temperature, so today's min and max also cover the live reading.
            var dayMin = if (curWeather != null && prevDayTimestamp sameDay currentCityTime) curWeather.temperature else forecastDatas[0].temperature
            var dayMax = if (curWeather != null && prevDayTimestamp sameDay currentCityTime) curWeather.temperature else forecastDatas[0].temperature
            var mainIconResId = forecast.getWeatherConditionIconResIdAt(0)
            var isFirstDay = prevDayTimestamp sameDay currentCityTime
            // Walks the entries in order and closes a day group whenever the day changes. For
            // example, with entries at 21:00 and at 00:00 the next day, the 00:00 entry emits the
            // first day's DayWeather and starts a new range from its own temperature.
            forecastDatas.forEachIndexed { i, currentData ->
                val weatherTimestamp = cityTime(currentData.timestamp, forecast.city.timezoneMs)
                // Cloned so that each HourlyWeather keeps its own Calendar.
                val currentTime = weatherTimestamp.clone() as Calendar
                val currentWeatherIcon = forecast.getWeatherConditionIconResIdAt(i)
                hourlyWeatherList += HourlyWeather(currentTime, currentWeatherIcon, currentData.temperature)

                if (weatherTimestamp sameDay prevDayTimestamp) {
                    dayMax = maxOf(dayMax, currentData.temperature)
                    dayMin = minOf(dayMin, currentData.temperature)
                    val hour = weatherTimestamp.get(Calendar.HOUR_OF_DAY)
                    // An entry between 11:00 and 13:00 sets the day's icon; without one, the icon
                    // of the group's first entry stays.
                    if (hour in 11..13)
                        mainIconResId = forecast.getWeatherConditionIconResIdAt(i, true)
                } else {
                    // Cloned because prevDayTimestamp is moved forward just below and would
                    // otherwise change the emitted item.
                    val prevDayTime = prevDayTimestamp.clone() as Calendar
                    val dayWeather = DayWeather(prevDayTime, isFirstDay, mainIconResId, dayMin, dayMax)
                    if (isFirstDay) {
                        // Today's group goes to index 1. That is right after CurrentWeather when
                        // it is present ([CurrentWeather, today, hourly strip]), and otherwise
                        // right after the hourly strip.
                        displayableItems.add(1, dayWeather)
                    } else {
                        displayableItems += dayWeather
                    }
                    prevDayTimestamp.timeInMillis = weatherTimestamp.timeInMillis
                    isFirstDay = prevDayTimestamp sameDay currentCityTime

                    dayMin = currentData.temperature
                    dayMax = currentData.temperature
                    mainIconResId = forecast.getWeatherConditionIconResIdAt(i, true)
                }
            }
            // The last group has no following day to close it, so it is emitted here and appended
            // at the end.
            val prevDayTime = prevDayTimestamp.clone() as Calendar
            displayableItems += DayWeather(prevDayTime, isFirstDay, mainIconResId, dayMin, dayMax)

            if (!WeatherApp.prefs.areAdsOff) {
                displayableItems += NativeAdItem(cityId)
            }

            // Only reached when a forecast exists, so a city with current weather but no forecast
            // shows just the CurrentWeather item.
            displayableItems.addAll(characteristicWeatherList.sortedBy { it.index })
        }
        (holder.rvWeather.adapter as WeatherAdapter).setItems(displayableItems)
        (holder.rvWeather.adapter as WeatherAdapter).notifyDataSetChanged()
        // The listener of an earlier bind is dropped, so only this one runs.
        holder.rvWeather.clearOnScrollListeners()
        holder.rvWeather.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A page with no items has no first child to measure.
                if (recyclerView.childCount == 0) return
                if (firstChildHeight == 0f) {
                    firstChildHeight = recyclerView.getChildAt(0).height.toFloat()
                }
                val curFirstChildHeight = recyclerView.getChildAt(0).height.toFloat()
                // How far the first visible child has moved above the top of the list.
                val currentScroll = -recyclerView.getChildAt(0).y
                val toolbarHeight = holder.toolbar.height

                // Toolbar stays hidden until the first item is scrolled under it, then fades in
                var alpha = 1f
                // A different height means another item is now first, because the item first
                // measured has scrolled off, so the toolbar stays fully visible.
                if (curFirstChildHeight == firstChildHeight) {
                    if (currentScroll in 0f..(firstChildHeight - toolbarHeight * 2)) {
                        alpha = 0f
                    } else if (currentScroll > firstChildHeight - toolbarHeight * 2 && currentScroll <= firstChildHeight - toolbarHeight) {
                        // A linear ramp over one toolbar height. With firstChildHeight 1000 and a
                        // toolbar of 100, a scroll of 800 gives 0, 850 gives 0.5 and 900 gives 1.
                        // Beyond 900 the default of 1 stays.
                        alpha = 2f - ((firstChildHeight - currentScroll) / toolbarHeight)
                    }
                } else {
                    alpha = 1f
                }
                holder.toolbar.alpha = alpha
            }
        })
    }

    /**
     * Replaces all cached data with what prefs hold now, leaving a city out of a map when it has
     * no stored data, then redraws every page.
     */
    fun refresh() {
        cityIds.clear()
        curWeatherMap.clear()
        forecastMap.clear()
        cityIds.addAll(WeatherApp.prefs.allCityIds)
        cityIds.forEach { cityId ->
            val curWeatherData = WeatherApp.prefs.getWeather(cityId)
            if (curWeatherData != null)
                curWeatherMap[cityId] = curWeatherData
            val forecast = WeatherApp.prefs.getForecast(cityId)
            if (forecast != null)
                forecastMap[cityId] = forecast
        }
        notifyDataSetChanged()
    }

    /**
     * Maps a page position to its city id; a position outside the current list throws.
     */
    fun getCityId(position: Int): Long = cityIds[position]

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rvWeather: RecyclerView = itemView.findViewById(R.id.rvWeather)
        val toolbar: LinearLayout = itemView.findViewById(weather.forecast.cities.live.R.id.toolbar)
        val tvCityName: TextView = itemView.findViewById(weather.forecast.cities.live.R.id.tvCityName)
        val tvWeatherText: TextView = itemView.findViewById(R.id.tvWeatherText)
    }

}
