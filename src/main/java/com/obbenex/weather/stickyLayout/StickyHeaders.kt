package com.obbenex.weather.stickyLayout

import android.view.View

/**
 * Implemented by an adapter whose items at some positions stay pinned to the top while the list
 * scrolls under them.
 */
interface StickyHeaders {
    fun isStickyHeader(position: Int): Boolean

    /**
     * Hooks called when a header view is pinned and when it is let go again.
     */
    interface ViewSetup {
        fun setupStickyHeaderView(stickyHeader: View?)

        fun teardownStickyHeaderView(stickyHeader: View?)
    }
}
