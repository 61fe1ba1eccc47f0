package com.obbenex.weather.activities

import android.os.Bundle
import com.obbenex.weather.ads.InterAdManager
import com.obbenex.weather.ads.InterCallback
import com.obbenex.weather.app.WeatherApp

abstract class AdsActivity() : BannerActivity(), InterCallback {
    companion object {
        /** Number of clicks between interstitial showings  */
        private const val INTER_DELAY_IN_CLICKS = 4
    }

    /** Manager for interstitial ads  */
    private val interManager: InterAdManager by lazy { InterAdManager(this, this) }

    /**
     * ON CREATE
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * ON RESUME
     */
    override fun onResume() {
        super.onResume()
        // Reloading on each resume lets an interstitial be ready before the next counted click.
        interManager.loadInterstitial()
    }

    /**
     * LISTENER
     * ON BACK PRESSED
     */
    override fun onBackPressed() {
        // Back presses on MainActivity never count towards the interstitial click total.
        if (this !is MainActivity) click()
        super.onBackPressed()
    }

    /**
     * ADD A CLICK TO THE ACTIVITY
     */
    protected fun click() {
        val clicks = WeatherApp.prefs.clicks + 1
        // The count is saved in prefs, so it carries over between screens and app restarts.
        WeatherApp.prefs.clicks = clicks
        // With a delay of 4, the interstitial is requested on clicks 4, 8, 12 and so on.
        if (clicks.rem(INTER_DELAY_IN_CLICKS) == 0) {
            showInter()
        }
    }

    /**
     * SHOW AN INTERTITIAL
     */
    fun showInter() {
        interManager.showInterstitial()
    }

    /**
     * INTERFACE
     * CALLED WHEN INTER IS LOADED AND READY TO SHOW
     */
    override fun onInterReadyToShow() {}

    /**
     * INTERFACE
     * CALLED WHEN INTER FAILED TO LOAD
     */
    override fun onInterFailedToLoad() {}

    /**
     * INTERFACE
     * CALLED WHEN INTER HAS BEEN CLOSED BY USER
     */
    override fun onInterClosed() {}
}
