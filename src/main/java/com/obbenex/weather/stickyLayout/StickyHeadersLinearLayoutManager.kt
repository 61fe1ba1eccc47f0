package com.obbenex.weather.stickyLayout

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager that, when the adapter implements [StickyHeaders], pins a copy of
 * the header at or above the first visible item to the top, shifted down by
 * [stickyHeaderTranslationY]. The copy is detached while the list lays out or scrolls, so it never
 * counts as one of the list's own children.
 */
class StickyHeadersLinearLayoutManager<T>(context: Context) : LinearLayoutManager(context) {

    var stickyHeaderTranslationY = 0f

    private var adapter: RecyclerView.Adapter<*>? = null
    private var stickyHeader: View? = null
    private var stickyHeaderPosition = RecyclerView.NO_POSITION

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        adapter = view.adapter
    }

    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        super.onAdapterChanged(oldAdapter, newAdapter)
        adapter = newAdapter
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        stickyHeader?.let { detachView(it) }
        super.onLayoutChildren(recycler, state)
        stickyHeader?.let { attachView(it) }
        if (!state.isPreLayout) updateStickyHeader(recycler)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        stickyHeader?.let { detachView(it) }
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        stickyHeader?.let { attachView(it) }
        if (scrolled != 0) updateStickyHeader(recycler)
        return scrolled
    }

    private fun updateStickyHeader(recycler: RecyclerView.Recycler) {
        val headers = adapter as? StickyHeaders
        var position = RecyclerView.NO_POSITION
        val firstChild = getChildAt(0)
        if (headers != null && firstChild != null && firstChild !== stickyHeader) {
            position = (getPosition(firstChild) downTo 0).firstOrNull { headers.isStickyHeader(it) }
                ?: RecyclerView.NO_POSITION
        }
        if (position != stickyHeaderPosition) {
            releaseStickyHeader(recycler)
            if (position != RecyclerView.NO_POSITION) pinStickyHeader(recycler, position)
        }
    }

    private fun pinStickyHeader(recycler: RecyclerView.Recycler, position: Int) {
        val view = recycler.getViewForPosition(position)
        (adapter as? StickyHeaders.ViewSetup)?.setupStickyHeaderView(view)
        addView(view)
        measureChildWithMargins(view, 0, 0)
        layoutDecoratedWithMargins(view, paddingLeft, paddingTop, width - paddingRight,
            paddingTop + getDecoratedMeasuredHeight(view))
        view.translationY = stickyHeaderTranslationY
        stickyHeader = view
        stickyHeaderPosition = position
    }

    private fun releaseStickyHeader(recycler: RecyclerView.Recycler) {
        val view = stickyHeader ?: return
        (adapter as? StickyHeaders.ViewSetup)?.teardownStickyHeaderView(view)
        view.translationY = 0f
        removeAndRecycleView(view, recycler)
        stickyHeader = null
        stickyHeaderPosition = RecyclerView.NO_POSITION
    }
}
