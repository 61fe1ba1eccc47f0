/*
 * Opens the material drawer from MainActivity through the menu button, finds items by their
 * visible name text, clicks them and inspects the intent Robolectric recorded as started. drawer
 * lays out the drawer's RecyclerView so its rows are bound before names and clickItem read them.
 * Because clickItem calls drawer, the drawer is reopened for every click.
 */
package com.obbenex.weather

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obbenex.weather.activities.ChartsActivity
import com.obbenex.weather.activities.MainActivity
import com.obbenex.weather.activities.ManageCitiesActivity
import com.obbenex.weather.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.mikepenz.materialdrawer.R as DrawerR

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    private fun drawer(main: MainActivity): RecyclerView {
        main.findViewById<View>(R.id.ibMenu).performClick()
        return main.findViewById<RecyclerView>(DrawerR.id.material_drawer_recycler_view).laidOut()
    }

    /**
     * mapNotNull drops any position with no bound holder or no name view, so the result holds only
     * item names that are actually displayed.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).mapNotNull {
        list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<android.widget.TextView>(DrawerR.id.material_drawer_name)?.text?.toString()
    }

    /**
     * first throws NoSuchElementException when no row has that name. The return value is null if
     * the click started no activity.
     */
    private fun clickItem(main: MainActivity, name: String): Intent? {
        val list = drawer(main)
        val position = (0 until list.adapter!!.itemCount).first {
            list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<android.widget.TextView>(DrawerR.id.material_drawer_name)?.text == name
        }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun drawerOpensTheScreensAndOffersChartsOnlyWithACity() {
        val empty = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(names(drawer(empty)).contains("Charts"))
        assertEquals(ManageCitiesActivity::class.java.name, clickItem(empty, "Manage locations")!!.component!!.className)
        assertEquals(SettingsActivity::class.java.name, clickItem(empty, "Settings")!!.component!!.className)

        addLondon()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(names(drawer(main)).contains("Charts"))
        val charts = clickItem(main, "Charts")!!
        assertEquals(ChartsActivity::class.java.name, charts.component!!.className)
        assertEquals(LONDON, charts.getLongExtra("city_id", 0))
    }

    @Test
    fun rateOpensTheStorePageAndShareOffersTheLink() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rate = clickItem(main, "Rate the app")!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertTrue(rate.dataString!!.endsWith("id=com.obbenex.weather"))
        val share = clickItem(main, "Share")!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("id=com.obbenex.weather"))
    }
}
