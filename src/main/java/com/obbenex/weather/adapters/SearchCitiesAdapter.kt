/*
 * Lists city search results as "name, country" rows in a ListView-style list. setCities replaces
 * the whole result set and clearCities empties it. Each of them notifies the list, so getView
 * rebinds the recycled rows from the new items.
 */
package com.obbenex.weather.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.data.CurWeatherData

class SearchCitiesAdapter(private val activity: Activity) : BaseAdapter() {

    private val inflater by lazy { LayoutInflater.from(activity) }
    private val items = mutableListOf<CurWeatherData>()

    /**
     * Reuses convertView and its ViewHolder tag when one is given. There is only one layout, so
     * every recycled view carries this holder.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view: View
        val vh: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_search_city, parent, false)
            WeatherApp.typefaceTool.setAllTextViewsTypeFace(view)
            vh = ViewHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = convertView.tag as ViewHolder
        }

        val item = getItem(position)

        // Example: name Paris and country FR give "Paris, FR".
        val city = item.name + ", " + item.sys.country
        vh.tvCity.text = city

        return view
    }

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = items.size

    /**
     * A null list leaves the adapter empty, the same as clearCities. The elements are copied into
     * the adapter's own list, so later changes to the passed list do not show until this is called
     * again.
     */
    fun setCities(list: List<CurWeatherData>?) {
        items.clear()
        if (list != null) {
            items.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun clearCities() {
        items.clear()
        notifyDataSetChanged()
    }

    private class ViewHolder(view: View) {
        val tvCity: TextView = view.findViewById(R.id.tvCity)
    }
}
