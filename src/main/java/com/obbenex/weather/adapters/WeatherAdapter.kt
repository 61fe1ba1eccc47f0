/*
 * Renders the DisplayableItem list that VpAdapter builds, with the delegation base class handing
 * each item to the delegate registered for its type. It declares sticky-header support for
 * StickyHeadersLinearLayoutManager but marks no position as sticky.
 */
package com.obbenex.weather.adapters

import android.app.Activity
import android.view.View
import com.obbenex.weather.adapterDelegates.CharacteristicAdapterDelegate
import com.obbenex.weather.adapterDelegates.CurrentWeatherAdapterDelegate
import com.obbenex.weather.adapterDelegates.DayAdapterDelegate
import com.obbenex.weather.adapterDelegates.DisplayableItem
import com.obbenex.weather.adapterDelegates.HourlyHorizontalListAdapterDelegate
import com.obbenex.weather.adapterDelegates.NativeAdAdapterDelegate
import com.obbenex.weather.stickyLayout.StickyHeaders
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

class WeatherAdapter(activity: Activity) : ListDelegationAdapter<List<DisplayableItem>>(
        CurrentWeatherAdapterDelegate(activity),
        DayAdapterDelegate(activity),
        HourlyHorizontalListAdapterDelegate(activity),
        NativeAdAdapterDelegate(activity),
        CharacteristicAdapterDelegate(activity)),
        StickyHeaders, StickyHeaders.ViewSetup {
    /**
     * Returns false for every position, so the layout manager never pins a header and the setup
     * and teardown hooks below have nothing to do.
     */
    override fun isStickyHeader(position: Int): Boolean {
        return false
    }

    override fun setupStickyHeaderView(stickyHeader: View?) {

    }

    override fun teardownStickyHeaderView(stickyHeader: View?) {

    }
}
