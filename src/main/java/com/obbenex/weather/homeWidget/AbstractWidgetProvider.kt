/*
 * Base class for the large, medium and small home widget providers, with shared refresh and
 * scheduling logic. Its companion refreshes every placed widget by sending one
 * ACTION_APPWIDGET_UPDATE broadcast per provider class. Each broadcast carries that class's widget
 * ids, and the system routes it back to that provider's onUpdate. Each onUpdate schedules periodic
 * widget updates. onDisabled cancels them only once no widget of any of the three kinds remains.
 */
package com.obbenex.weather.homeWidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.obbenex.weather.notifications.ongoing.cancelWidgetUpdates
import com.obbenex.weather.notifications.ongoing.scheduleWidgetUpdates

abstract class AbstractWidgetProvider : AppWidgetProvider() {
    // batch update all kinds of widgets on the screen
    companion object {
        /**
         * Tries each provider class in turn, large, medium and small. The Boolean results are
         * ignored, so kinds with no placed widgets are simply skipped.
         */
        fun updateWidgets(context: Context) {
            updateWidgets(context.applicationContext, LargeWidgetProvider::class.java)
            updateWidgets(context.applicationContext, MediumWidgetProvider::class.java)
            updateWidgets(context.applicationContext, SmallWidgetProvider::class.java)
        }

        /**
         * Returns the ids of widgets bound to the given provider class, or an empty array when
         * none is placed.
         */
        private fun getIds(context: Context, widgetClass: Class<*>): IntArray {
            val widgetManager = AppWidgetManager.getInstance(context.applicationContext)
            val widgetComponent = ComponentName(context.applicationContext, widgetClass)
            return widgetManager.getAppWidgetIds(widgetComponent)
        }

        /**
         * True while at least one widget of any kind is placed. It stops at the first non-empty
         * kind.
         */
        private fun needsUpdates(context: Context) =
                getIds(context, SmallWidgetProvider::class.java).isNotEmpty() ||
                getIds(context, MediumWidgetProvider::class.java).isNotEmpty() ||
                getIds(context, LargeWidgetProvider::class.java).isNotEmpty()

        /**
         * Send update broadcast for the widgets of provided [widgetClass].
         *
         * @return true if widgets of this kind exist on the screen.
         */
        private fun updateWidgets(context: Context, widgetClass: Class<*>): Boolean {
            val widgetIds = getIds(context.applicationContext, widgetClass)
            if (widgetIds.isEmpty()) return false
            // The explicit component means only that provider receives the broadcast. The ids
            // extra tells its onUpdate which widgets to redraw.
            val intent = Intent(context.applicationContext, widgetClass)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
            context.applicationContext.sendBroadcast(intent)
            return true
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // Runs for every update, whatever triggered it, including broadcasts from updateWidgets.
        context.applicationContext.scheduleWidgetUpdates()
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        // onDisabled fires when the last widget of this one kind is removed. Other kinds may still
        // need updates, so the cancel is guarded.
        context.applicationContext.cancelUpdate()
    }

    private fun Context.cancelUpdate() {
        if (!needsUpdates(applicationContext)) applicationContext.cancelWidgetUpdates()
    }
}
