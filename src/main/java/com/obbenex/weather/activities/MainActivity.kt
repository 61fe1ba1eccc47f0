/*
 * Runs the main weather screen: a ViewPager2 of saved cities, a side drawer of actions, an ad
 * button and a purchase that removes ads. onCreate builds the drawer and pager, subscribes to
 * MainActivityVM events and wires the buttons shown when no city is saved. onResume refreshes the
 * pager, starts a weather update with or without a location fix, and adds or removes drawer items
 * to match prefs.hasCity and prefs.areAdsOff. The two LocationHelper instances and the city search
 * result all send coordinates to the view model, and weatherUpdatedEvent is where the loading
 * spinner gets hidden again. BillingManager reports back through the listener overrides, and a
 * "remove_ads" purchase turns ads off in prefs.
 */
package com.obbenex.weather.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.obbenex.weather.R
import com.obbenex.weather.adapters.VpAdapter
import com.obbenex.weather.ads.ConsentHelper
import com.obbenex.weather.ads.InterAdManager
import com.obbenex.weather.app.EK_CITY_ID
import com.obbenex.weather.app.EK_LATITUDE
import com.obbenex.weather.app.EK_LONGITUDE
import com.obbenex.weather.app.RC_SEARCH_CITY
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.billing.BillingManager
import com.obbenex.weather.utils.LocationHelper
import com.obbenex.weather.utils.RC_PERMISSIONS_LOCATION
import com.obbenex.weather.utils.RC_TURN_ON_LOCATION
import com.obbenex.weather.utils.arePermissionsGranted
import com.obbenex.weather.utils.hasLocationPermissions
import com.obbenex.weather.utils.requestLocationPermission
import com.obbenex.weather.utils.rate
import com.obbenex.weather.utils.shareApp
import com.obbenex.weather.viewModel.MainActivityVM
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * Implementing BillingUpdatesListener lets the BillingManager built in onCreate call back into
 * onBillingClientSetupFinished, onPurchasesUpdated and onConsumeFinished.
 */
class MainActivity : AdsActivity(),
    BillingManager.BillingUpdatesListener {

    /**
     * Assigned at the start of onCreate, so buyNoAds and the billing callbacks must not run before
     * that or the lateinit access throws.
     */
    private lateinit var billingManager: BillingManager

    /**
     * The setter ignores assigned values, so this always reports activity_main.
     */
    override var layoutId: Int
        get() = R.layout.activity_main
        set(value) {}

    /**
     * Scoped to this activity through ViewModelProvider(this), so it outlives configuration
     * changes.
     */
    internal val model by lazy {
        ViewModelProvider(this).get(MainActivityVM::class.java)
    }

    private val vpAdapter by lazy {
        VpAdapter(this)
    }

    /**
     * Built on first access. Zero-based item order is manage 0, settings 1, divider 2, graphs 3,
     * graph divider 4, which is why onResume re-inserts the graph pair at positions 3 and 4.
     */
    private val materialDrawer by lazy {
        DrawerBuilder()
            .withActivity(this)
            .addDrawerItems(
                PrimaryDrawerItem()
                    .withIdentifier(ACTION_ID_MANAGE_LOCATIONS)
                    .withIcon(R.drawable.ic_edit_location)
                    .withName(R.string.menu_manage_locations)
                    .withSelectable(false),
                PrimaryDrawerItem()
                    .withIdentifier(ACTION_ID_SETTINGS)
                    .withIcon(R.drawable.ic_settings)
                    .withName(R.string.menu_settings)
                    .withSelectable(false),
                DividerDrawerItem(),
                getGraphDrawerItem(),
                getGraphDrawerDivider(),
                PrimaryDrawerItem()
                    .withIdentifier(ACTION_ID_RATE)
                    .withIcon(R.drawable.ic_rate)
                    .withName(R.string.menu_rate_app)
                    .withSelectable(false),
                PrimaryDrawerItem()
                    .withIdentifier(ACTION_ID_SHARE)
                    .withIcon(R.drawable.ic_share)
                    .withName(R.string.menu_share)
                    .withSelectable(false),
                PrimaryDrawerItem()
                    .withIdentifier(ACTION_ID_REMOVE_ADS)
                    .withIcon(R.drawable.ic_remove_ads)
                    .withName(R.string.menu_remove_ads)
                    .withSelectable(false),
                PrimaryDrawerItem()
                    .withIdentifier(ACTION_ID_WATCH_ADS)
                    .withIcon(R.drawable.ic_show_ad_menu)
                    .withName(R.string.menu_watch_ads)
                    .withSelectable(false)
            )
            .withOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                override fun onItemClick(
                    view: View?,
                    position: Int,
                    drawerItem: IDrawerItem<*>
                ): Boolean {
                    // The identifier is one of the companion ACTION_ID values, or a divider id
                    // that handleMenuAction ignores.
                    handleMenuAction(drawerItem.identifier)
                    // Returning false leaves the library's default click handling in place.
                    return false
                }
            })
            .withSelectedItem(-1L)
            .build()
    }

    /**
     * Created on first use, either by the preload in onResume or by a show request from the button
     * or the drawer.
     */
    private val interPromo by lazy {
        InterAdManager(
            this, this,
            R.string.admob_btn_inter_id
        )
    }

    /**
     * Used on resume when a city is already saved; if no fix comes, it falls back to a plain
     * updateAll().
     */
    private val locationHelper by lazy {
        LocationHelper(this, object : LocationHelper.Callback {
            override fun onLocationDetected(lat: Double, lng: Double) {
                model.updateAll(false)
                model.getWeatherForCurrentLocation(lat, lng)
            }

            override fun onLocationFailed() {
                model.updateAll()
            }
        })
    }

    /**
     * Used to add the first location-based city, reached from bAddCurrentLocation, the permission
     * result or the location-settings result. It hides the spinner on failure, because no weather
     * event would hide it.
     */
    private val firstLaunchLocationHelper by lazy {
        LocationHelper(this, object : LocationHelper.Callback {
            override fun onLocationDetected(lat: Double, lng: Double) {
                setLoading(true)
                model.getWeatherForLocation(lat, lng, true)
            }

            override fun onLocationFailed() {
                setLoading(false)
            }
        })
    }

    /**
     * When the user picks the no-ads option, this starts the same purchase flow as the drawer
     * item.
     */
    private val consentHelper by lazy {
        ConsentHelper(this, object : ConsentHelper.Callback {
            override fun onUserPrefersNoAds() {
                buyNoAds()
            }
        })
    }

    /**
     * Returns a new item on each call, so onResume can add the graph entry back after removing it;
     * the identifier matches the removeItem calls.
     */
    private fun getGraphDrawerItem() =
        PrimaryDrawerItem()
            .withIdentifier(ACTION_ID_GRAPHS)
            .withIcon(R.drawable.ic_charts)
            .withName(R.string.menu_charts)
            .withSelectable(false)

    private fun getGraphDrawerDivider() =
        DividerDrawerItem().withIdentifier(DIVIDER_ID_AFTER_GRAPHS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingManager = BillingManager(this, this)

        // Reading the lazy property here forces the drawer to be built and attached when the
        // activity is created.
        materialDrawer

        ibMenu.setOnClickListener {
            if (materialDrawer.isDrawerOpen) materialDrawer.closeDrawer() else materialDrawer.openDrawer()
        }

        vpCities.adapter = vpAdapter

        vpCities.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Page 0, including the initial selection, skips click(); every other page selection
            // calls it.
            override fun onPageSelected(position: Int) {
                if (position != 0) {
                    click()
                }
            }
        })

        model.interRequestedEvent.observe(this, Observer {
        })
        model.weatherUpdatedEvent.observe(this, Observer {
            // A false value skips the refresh, but the container visibility is still updated and
            // the spinner hidden, so a failed load also ends the loading state.
            if (it) {
                vpAdapter.refresh()
            }
            if (prefs.hasCity) {
                addFirstLocationContainer.visibility = View.GONE
            } else {
                addFirstLocationContainer.visibility = View.VISIBLE
            }
            setLoading(false)
        })

        ibShowAd.setOnClickListener {
            interPromo.showInterstitial()
        }

        //add first location container
        bAddCurrentLocation.setOnClickListener {
            // Taps are ignored once a location city exists.
            if (!prefs.hasLocationCity) {
                getLocationWithPermissionCheck()
            }
        }
        bAddCity.setOnClickListener {
            // The chosen coordinates come back in onActivityResult under RC_SEARCH_CITY.
            startActivityForResult<SearchCityActivity>(RC_SEARCH_CITY)
        }

        consentHelper.checkConsent()
    }

    override fun onResume() {
        super.onResume()
        // The pager is re-read on every resume, before the new weather request finishes.
        vpAdapter.refresh()
        if (prefs.hasCity) {
            addFirstLocationContainer.visibility = View.GONE
            // A location fix is attempted only with permission granted and location turned on;
            // otherwise every saved city is updated without one.
            if (hasLocationPermissions(this) && locationHelper.isLocationOn())
                locationHelper.getLocationWithSettingsCheck()
            else
                model.updateAll()
            // getPosition returns NO_POSITION when the graph item is absent, so the pair is added
            // back only after an earlier removal and is never added twice.
            if (materialDrawer.getPosition(ACTION_ID_GRAPHS) == RecyclerView.NO_POSITION) {
                materialDrawer.addItemAtPosition(getGraphDrawerItem(), 3)
                materialDrawer.addItemAtPosition(getGraphDrawerDivider(), 4)
            }
        } else {
            addFirstLocationContainer.visibility = View.VISIBLE
            materialDrawer.removeItem(ACTION_ID_GRAPHS)
            materialDrawer.removeItem(DIVIDER_ID_AFTER_GRAPHS)
        }
        // With ads off, the ad button and both ad-related drawer items go away; otherwise an
        // interstitial is preloaded on each resume.
        if (prefs.areAdsOff) {
            ibShowAd.visibility = View.GONE
            materialDrawer.removeItem(ACTION_ID_WATCH_ADS)
            materialDrawer.removeItem(ACTION_ID_REMOVE_ADS)
        } else {
            interPromo.loadInterstitial()
        }
    }

    private fun handleMenuAction(actionId: Long) {
        when (actionId) {
            ACTION_ID_MANAGE_LOCATIONS -> {
                startActivity<ManageCitiesActivity>()
                click()
            }
            ACTION_ID_SETTINGS -> {
                startActivity<SettingsActivity>()
                click()
            }
            ACTION_ID_GRAPHS -> {
                // The charts screen receives the city id of the page currently shown.
                startActivity<ChartsActivity>(EK_CITY_ID to (vpAdapter.getCityId(vpCities.currentItem)))
                click()
            }
            ACTION_ID_REMOVE_ADS -> buyNoAds()
            ACTION_ID_RATE -> rate(this)
            ACTION_ID_SHARE -> shareApp(this)
            ACTION_ID_WATCH_ADS -> interPromo.showInterstitial()
        }
    }

    /**
     * Initiate purchase for remove ads
     */
    private fun buyNoAds() {
        // The SKU string must match the one checked in handlePurchase, or the purchase would not
        // turn ads off.
        billingManager.initiatePurchaseFlow("remove_ads", BillingClient.SkuType.INAPP)
    }

    override fun onBillingClientSetupFinished() {
        // Runs once setup is done and queries the same SKU; the returned details are ignored.
        billingManager.querySkuDetailsAsync(
            BillingClient.SkuType.INAPP,
            listOf("remove_ads")
        ) { _, _ -> }
    }

    override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
        // A null purchase list ends the callback with no change.
        purchases ?: return
        for (purchase in purchases) {
            handlePurchase(purchase)
        }
    }

    override fun onConsumeFinished(token: String?, result: Int) {
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only "remove_ads" has an effect; other SKUs fall through. Setting areAdsOff makes the
        // next onResume remove the ad button and drawer items.
        when (purchase.sku) {
            "remove_ads" -> {
                prefs.areAdsOff = true
                hideBanner()
            }
        }
    }

    private fun getLocationWithPermissionCheck() {
        // With permission, the spinner shows and the lookup starts. Without it, a request is made,
        // the spinner stays hidden, and the flow continues in onRequestPermissionsResult.
        if (hasLocationPermissions(this)) {
            setLoading(true)
            firstLaunchLocationHelper.getLocationWithSettingsCheck()
        } else {
            requestLocationPermission(this)
        }
    }

    private fun setLoading(loading: Boolean) {
        if (loading) {
            // Clearing the listener keeps a listener left from an earlier animation on this view
            // from firing.
            pbLoadingWeather.animate().alpha(1f).setListener(null)
        } else {
            pbLoadingWeather.animate().alpha(0f).setListener(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results go straight to the superclass.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                RC_SEARCH_CITY -> {
                    // A missing result intent ends handling silently.
                    data ?: return

                    // Missing extras default to 0.0, so a result without coordinates requests
                    // weather for latitude 0, longitude 0.
                    val lat = data.getDoubleExtra(EK_LATITUDE, 0.0)
                    val lng = data.getDoubleExtra(EK_LONGITUDE, 0.0)

                    setLoading(true)
                    model.getWeatherForLocation(lat, lng, false)
                }
                RC_TURN_ON_LOCATION -> {
                    // After the user turns location on, the first-location lookup is retried.
                    firstLaunchLocationHelper.getLocationWithSettingsCheck()
                }
                else -> super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            RC_PERMISSIONS_LOCATION -> {
                // A denied request does nothing more; no spinner was shown, so none needs hiding.
                if (arePermissionsGranted(permissions, grantResults)) {
                    firstLaunchLocationHelper.getLocationWithSettingsCheck()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        /**
         * Identifiers 1 to 7 belong to the clickable items and are the values handleMenuAction
         * switches on.
         */
        private const val ACTION_ID_MANAGE_LOCATIONS = 1L
        private const val ACTION_ID_SETTINGS = 2L
        private const val ACTION_ID_REMOVE_ADS = 3L
        private const val ACTION_ID_GRAPHS = 4L
        private const val ACTION_ID_RATE = 5L
        private const val ACTION_ID_SHARE = 6L
        private const val ACTION_ID_WATCH_ADS = 7L

        /**
         * A value distinct from every action id, so removing the divider by id cannot hit a
         * clickable item.
         */
        private const val DIVIDER_ID_AFTER_GRAPHS = 40L
    }
}
