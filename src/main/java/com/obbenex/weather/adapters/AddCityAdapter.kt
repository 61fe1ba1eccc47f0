/*
 * Backs a ListView-style list of the saved cities: a current-location row first, then the saved
 * cities with a native ad row after the first one, and an add-city row last. refresh() rebuilds
 * the ordered id list and a weather cache from WeatherApp.prefs, then notifies the list. getView
 * picks one of four row layouts from each id and binds it from that cache. The remove buttons
 * change prefs, update widgets and call refresh(), and so do both ad callbacks, so every data
 * change goes through that one rebuild. Until refresh() is first called the list is empty.
 */
package com.obbenex.weather.adapters

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obbenex.weather.R
import com.obbenex.weather.ads.NativeAdManager
import com.obbenex.weather.ads.TemplateView
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.updateCurrentWeatherNotification
import com.obbenex.weather.data.CurWeatherData
import com.obbenex.weather.homeWidget.AbstractWidgetProvider

class AddCityAdapter (private val activity: Activity) : BaseAdapter() {

    /**
     * View types 0 to 3 stay below getViewTypeCount. The two negative ids go into cityIds in place
     * of a city id, to mark the ad row and the add-city row.
     */
    companion object {
        const val VT_CUR_LOCATION = 0
        const val VT_CITY         = 1
        const val VT_NATIVE       = 2
        const val VT_ADD_CITY     = 3

        const val NATIVE_CITY_ID = -2L
        const val ADD_CITY_ID    = -1L
    }

    private val inflater by lazy { LayoutInflater.from(activity) }

    /**
     * Row order shown by the list: index 0 holds the current-location id, then the saved cities
     * with NATIVE_CITY_ID after the first, and ADD_CITY_ID last. Example: saved ids [10, 20, 30]
     * and location id 5 give [5, 10, -2, 20, 30, -1].
     */
    private val cityIds = mutableListOf<Long>()

    /**
     * Filled by refresh() for the ids in cityIds. An id with no stored weather has no entry, and
     * getView then blanks its row.
     */
    private val curWeatherMap = mutableMapOf<Long, CurWeatherData>()
    /**
     * Both ad outcomes rebuild the list, so the ad row is bound again and shows or hides its
     * container according to hasAd().
     */
    private val nativeManager = NativeAdManager(
            activity, object : NativeAdManager.Callback {
        override fun onNativeLoaded() {
            refresh()
        }

        override fun onNativeFailedToLoad() {
            refresh()
        }
    })

    init {
        // Starts the ad load as soon as the adapter is built. Rows appear only once refresh()
        // runs, whether it is called from outside or from an ad callback.
        nativeManager.refreshAd()
    }

    /**
     * Must match the number of VT_ constants, because ListView keeps one recycle pool per type and
     * getItemViewType must return values below this count.
     */
    override fun getViewTypeCount() = 4

    /**
     * Position 0 is checked first, so the first row is the current-location row whatever id it
     * holds. Other rows are typed by their sentinel id, and any other id is a city.
     */
    override fun getItemViewType(position: Int): Int = when {
        position == 0               -> VT_CUR_LOCATION
        getItem(position) == NATIVE_CITY_ID -> VT_NATIVE
        getItem(position) == ADD_CITY_ID    -> VT_ADD_CITY
        else                        -> VT_CITY
    }

    /**
     * A row is inflated only when convertView is null. ListView hands back only views of the same
     * type, so the tag cast matches the holder stored for that type. Each branch sets every field
     * it shows in both cases, because a recycled view still carries the previous row's state.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        when (getItemViewType(position)) {
            VT_CUR_LOCATION -> {
                val vh: CurLocationViewHolder

                if (view == null) {
                    view = inflater.inflate(R.layout.item_cur_location, parent, false)
                    WeatherApp.typefaceTool.setAllTextViewsTypeFace(view)
                    vh = CurLocationViewHolder(view)
                    view.tag = vh
                } else {
                    vh = view.tag as CurLocationViewHolder
                }

                val cityId = getItem(position)

                if (WeatherApp.prefs.hasLocationCity) {
                    // Made visible again because the no-location branch hides it, and this view
                    // may be recycled from that state.
                    vh.tvCurLocationTime.visibility = View.VISIBLE
                    val curWeatherData = curWeatherMap[cityId]
                    if (curWeatherData != null) {
                        vh.ibRemoveCurrentCity.visibility = View.VISIBLE
                        // Rebound on each bind. Removing the current location also refreshes the
                        // weather notification, which the city remove handler does not do.
                        vh.ibRemoveCurrentCity.setOnClickListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                WeatherApp.prefs.removeCurrentLocation()
                                activity.updateCurrentWeatherNotification()
                                AbstractWidgetProvider.updateWidgets(activity)
                                this@AddCityAdapter.refresh()
                            }
                        })

                        vh.curLocationItemContainer.setBackgroundResource(curWeatherData.getLineResId())
                        vh.tvCurLocationName.text = curWeatherData.getCity()
                        vh.tvCurLocationTemperature.text = curWeatherData.getFormattedTemperature(activity)
                        vh.tvCurLocationTime.text = curWeatherData.getFormattedCurrentTime()

                    } else {
                        // The location city exists but has no cached weather yet, so the remove
                        // button is hidden, the text is blanked and the background cleared.
                        vh.ibRemoveCurrentCity.visibility = View.GONE
                        vh.curLocationItemContainer.setBackgroundColor(Color.TRANSPARENT)
                        vh.tvCurLocationName.text = ""
                        vh.tvCurLocationTemperature.text = ""
                        vh.tvCurLocationTime.text = ""
                    }
                } else {
                    vh.ibRemoveCurrentCity.visibility = View.GONE
                    // Without a location city the row becomes a prompt: a fixed background and the
                    // add_current_location text, with no time and no remove button.
                    vh.curLocationItemContainer.setBackgroundResource(R.drawable.daysunny_mini)
                    vh.tvCurLocationName.setText(R.string.add_current_location)
                    vh.tvCurLocationTime.visibility = View.GONE
                    vh.tvCurLocationTemperature.text = ""
                }
            }
            VT_CITY -> {
                val vh: CityViewHolder

                if (view == null) {
                    view = inflater.inflate(R.layout.item_added_city, parent, false)
                    WeatherApp.typefaceTool.setAllTextViewsTypeFace(view)
                    vh = CityViewHolder(view)
                    view.tag = vh
                } else {
                    vh = view.tag as CityViewHolder
                }

                val cityId = getItem(position)
                val curWeatherData = curWeatherMap[cityId]

                // Captures this row's cityId. It is rebound on every bind, with or without cached
                // weather, so a recycled row removes the city it now shows.
                vh.ibRemoveCity.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        WeatherApp.prefs.removeCity(cityId)
                        AbstractWidgetProvider.updateWidgets(activity)
                        this@AddCityAdapter.refresh()
                    }
                })
                if (curWeatherData != null) {
                    vh.cityItemContainer.setBackgroundResource(curWeatherData.getLineResId())
                    vh.tvCityName.text = curWeatherData.getCity()
                    vh.tvCityTemperature.text = curWeatherData.getFormattedTemperature(activity)
                    vh.tvCityTime.text = curWeatherData.getFormattedCurrentTime()
                } else {
                    vh.cityItemContainer.setBackgroundColor(Color.TRANSPARENT)
                    vh.tvCityName.text = ""
                    vh.tvCityTemperature.text = ""
                    vh.tvCityTime.text = ""
                }
            }
            VT_NATIVE -> {
                val vh: NativeAdViewHolder

                if (view == null) {
                    view = inflater.inflate(R.layout.item_add_city_native_ad, parent, false)
                    WeatherApp.typefaceTool.setAllTextViewsTypeFace(view)
                    vh = NativeAdViewHolder(view)
                    view.tag = vh
                } else {
                    vh = view.tag as NativeAdViewHolder
                }

                // hasAd() is read at bind time. Because the ad callbacks call refresh(), this row
                // is bound again once loading ends, whether it succeeds or fails.
                if (nativeManager.hasAd()) {
                    vh.nativeAdContainer.visibility = View.VISIBLE
                    nativeManager.populate(vh.nativeAd)
                } else {
                    vh.nativeAdContainer.visibility = View.GONE
                }
            }
            VT_ADD_CITY -> {
                // The add-city row has fixed content, so it needs no holder and no binding.
                if (view == null) {
                    view = inflater.inflate(R.layout.item_add_city, parent, false)
                }
            }
        }

        return view
    }

    /**
     * Returns the stored id, which may be a sentinel. A position outside cityIds throws, and
     * ListView asks only for positions below getCount().
     */
    override fun getItem(position: Int) = cityIds[position]

    /**
     * Ids are row positions, not city ids, so a row's id changes whenever rows shift.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = cityIds.size

    /**
     * Rebuilds from prefs from scratch, so removed cities and their stale weather never linger.
     */
    fun refresh() {
        cityIds.clear()
        curWeatherMap.clear()

        cityIds.add(WeatherApp.prefs.curLocationCityId)
        val ids = WeatherApp.prefs.cityIds
        // The ad row is added only when at least one city is saved, and it goes right after the
        // first one. With one saved city the range 1..0 is empty and the loop adds nothing.
        if (!ids.isEmpty()) {
            cityIds.add(ids[0])
            cityIds.add(NATIVE_CITY_ID)
            for (i in 1..(ids.size - 1)) {
                cityIds.add(ids[i])
            }
        }
        cityIds.add(ADD_CITY_ID)

        // Weather is looked up for every entry, sentinels included. Only non-null results are
        // stored.
        for (id in cityIds) {
            val weather = WeatherApp.prefs.getWeather(id)
            if (weather != null) {
                curWeatherMap.put(id, weather)
            }
        }

        // Makes the attached list call getCount and getView again against the new data.
        notifyDataSetChanged()
    }

    private class CurLocationViewHolder(
            root: View,
            val curLocationItemContainer: LinearLayout = root.findViewById(R.id.curLocationItemContainer),
            val tvCurLocationName: TextView = root.findViewById(R.id.tvCurLocationName),
            val tvCurLocationTime: TextView = root.findViewById(R.id.tvCurLocationTime),
            val tvCurLocationTemperature: TextView = root.findViewById(R.id.tvCurLocationTemperature),
            val ibRemoveCurrentCity: ImageButton = root.findViewById(R.id.ibRemoveCurrentCity)
    )

    private class CityViewHolder(
            root: View,
            val cityItemContainer: LinearLayout = root.findViewById(R.id.cityItemContainer),
            val tvCityName: TextView = root.findViewById(R.id.tvCityName),
            val tvCityTime: TextView = root.findViewById(R.id.tvCityTime),
            val tvCityTemperature: TextView = root.findViewById(R.id.tvCityTemperature),
            val ibRemoveCity: ImageButton = root.findViewById(R.id.ibRemoveCity)
    )

    private class AddCityViewHolder(
            view: View
    )

    /**
     * Holds the ad template and its container. The container is hidden whenever no ad is loaded.
     */
    inner class NativeAdViewHolder(
            v: View,
            val nativeAd: TemplateView = v.findViewById(R.id.nativeAd),
            val nativeAdContainer: FrameLayout = v.findViewById(R.id.native_ad_container)
    ) : RecyclerView.ViewHolder(v)
}
