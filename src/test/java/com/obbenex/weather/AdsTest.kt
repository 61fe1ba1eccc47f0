package com.obbenex.weather

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.BillingClient
import com.obbenex.weather.activities.MainActivity
import com.obbenex.weather.activities.SettingsActivity
import com.obbenex.weather.adapterDelegates.NativeAdItem
import com.obbenex.weather.adapters.WeatherAdapter
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { awaitMain { true } }

    private fun banner(activity: Activity) = activity.findViewById<FrameLayout>(R.id.adBanner)

    private fun pageItems(main: MainActivity): List<Any> {
        val pages = main.findViewById<ViewPager2>(R.id.vpCities).laidOut().getChildAt(0) as RecyclerView
        val list = pages.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.rvWeather)
        return (list.adapter as WeatherAdapter).items!!
    }

    @Test
    fun bannerAndNativeRowWhileAdsAreOn() {
        addLondon()
        val main = start()
        assertEquals(View.VISIBLE, banner(main).visibility)
        assertEquals("Ad", (banner(main).getChildAt(0) as AdView).text)
        assertTrue(pageItems(main).any { it is NativeAdItem })
    }

    @Test
    fun everyFourthClickShowsAnInterstitial() {
        addLondon()
        addParis()
        prefs.clicks = 2
        val main = start()
        val pages = main.findViewById<ViewPager2>(R.id.vpCities)
        val interstitials = { ShadowDialog.getShownDialogs().filter { it !is AlertDialog } }
        pages.currentItem = 1
        assertTrue(interstitials().isEmpty())
        pages.currentItem = 0
        pages.currentItem = 1
        awaitMain { interstitials().isNotEmpty() }
        assertEquals(4, prefs.clicks)
    }

    @Test
    fun consentChoiceIsStored() {
        start()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertFalse(prefs.adsConsentGiven)
        assertTrue(prefs.adsConsentAsked)
    }

    @Test
    fun removeAdsStaysUnpaidSoAdsStay() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.bBuyNoAds).performClick()
        awaitMain { true }
        assertFalse(prefs.areAdsOff)

        start()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        awaitMain { true }
        assertFalse(prefs.areAdsOff)
        assertNotNull(banner(start()).getChildAt(0))
    }

    @Test
    fun aRecordedPurchaseTurnsAdsOff() {
        addLondon()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        BillingClient.recordPurchase(app, "remove_ads")
        start()
        assertTrue(prefs.areAdsOff)

        val main = start()
        assertEquals(View.GONE, banner(main).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.ibShowAd).visibility)
        assertFalse(pageItems(main).any { it is NativeAdItem })
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.bBuyNoAds).visibility)
    }
}
