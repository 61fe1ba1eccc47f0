/*
 * Settings screen that shows each preference in a row and lets the user change it: the ongoing
 * notification, the daily notification time, the widget city and refresh interval, the measurement
 * units, ad consent and ad removal. On create, each row reads its current value from prefs, and
 * its click handler opens a dialog that writes the choice back to prefs and updates the row's
 * label. The daily notification values are kept in activity fields and reach prefs and the alarm
 * manager only through updateNotificationsSetting. Widgets are refreshed on every pause. Purchases
 * that BillingManager reports through the listener callbacks turn ads off and hide the purchase
 * button.
 */
package com.obbenex.weather.activities

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsResponseListener
import com.obbenex.weather.R
import com.obbenex.weather.ads.ConsentHelper
import com.obbenex.weather.app.DistanceUnit
import com.obbenex.weather.app.PressureUnit
import com.obbenex.weather.app.SpeedUnit
import com.obbenex.weather.app.TemperatureUnit
import com.obbenex.weather.app.WeatherApp.Companion.notifAlarmManger
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.billing.BillingManager
import com.obbenex.weather.homeWidget.AbstractWidgetProvider
import com.obbenex.weather.notifications.ongoing.startForegroundNotificationService
import com.obbenex.weather.notifications.ongoing.stopForegroundNotificationService
import com.obbenex.weather.utils.openUrl
import kotlinx.android.synthetic.main.activity_settings.*
import org.jetbrains.anko.selector

class SettingsActivity : AdsActivity(), BillingManager.BillingUpdatesListener {
    /**
     * The getter always returns the settings layout, and the setter discards any assigned value.
     */
    override var layoutId: Int
        get() = R.layout.activity_settings
        set(value) {}
    private lateinit var billingManager: BillingManager
    /**
     * Built on first use, which is the consent check in onResume; if the user chooses to avoid
     * ads, the purchase flow starts.
     */
    private val consentHelper by lazy { ConsentHelper(this, object : ConsentHelper.Callback {
        override fun onUserPrefersNoAds() {
            buyNoAds()
        }
    }) }

    private val refreshIntervalNames: Array<String> by lazy { resources.getStringArray(R.array.refreshIntervals) }
    /**
     * Position of the widget city in cityNames; it assumes cityNames lists cities in the same
     * order as prefs.allCityIds.
     */
    internal var checkedItemIndex = 0
    internal val cityNames: Array<String> by lazy { prefs.getAllCityNames(this) }
    /**
     * In-memory copy of the daily notification settings; the switch and time picker edit these
     * fields, and updateNotificationsSetting stores them.
     */
    internal var notificationsOn = false
    internal var hour = 0
    internal var minute = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before any click can reach buyNoAds, because reading the lateinit field
        // earlier would throw.
        billingManager = BillingManager(this, this)

        // The initial state is set before the listener is attached, so opening the screen does not
        // start or stop the service.
        swForegroundNotification.isChecked = prefs.foregroundNotificationOn
        refreshForegroundNotificationBlock()
        swForegroundNotification.setOnCheckedChangeListener { _, isChecked ->
            prefs.foregroundNotificationOn = isChecked
            refreshForegroundNotificationBlock()
            if (isChecked)
                applicationContext.startForegroundNotificationService()
            else
                applicationContext.stopForegroundNotificationService()
        }

        bNotificationRefreshInterval.setOnClickListener {
            // While the ongoing notification is off, the row is only shown greyed out and does not
            // react to clicks.
            if (!prefs.foregroundNotificationOn)
                return@setOnClickListener

            AlertDialog.Builder(this)
                .setTitle(R.string.setting_update_interval)
                .setSingleChoiceItems(refreshIntervalNames, prefs.foregroundNotificationsRefreshIndex)
                { dialogInterface, index ->
                    if (!prefs.foregroundNotificationOn)
                        return@setSingleChoiceItems
                    // The chosen position is stored as an index and is also used to pick the
                    // label, so the stored index always addresses refreshIntervalNames.
                    prefs.foregroundNotificationsRefreshIndex = index
                    tvNotificationRefreshValue.text = refreshIntervalNames[index]
                    dialogInterface.dismiss()
                }
                .show()
        }

        // The fields are loaded before refreshDailyNotificationBlock, which formats hour and
        // minute into the label.
        notificationsOn = prefs.areNotificationsOn
        hour = prefs.notificationsHour
        minute = prefs.notificationsMinute
        refreshDailyNotificationBlock()

        bDailyNotificationTime.setOnClickListener {
            if (!notificationsOn)
                return@setOnClickListener

            // This is a 24-hour picker that opens on the current time; a picked time is saved at
            // once and re-arms the alarm if notifications are on.
            val dialog = TimePickerDialog(this, { _, eventHour, eventMinute ->
                hour = eventHour
                minute = eventMinute
                tvDailyNotificationTimeValue.text = getString(R.string.time_format, hour, minute)
                updateNotificationsSetting()
            }, hour, minute, true)
            dialog.setTitle(getString(R.string.setting_select_time))
            dialog.show()
        }
        swDailyNotifications.isChecked = notificationsOn
        // Toggling only changes the field and the styling; the new state is saved on the next
        // updateNotificationsSetting call, from the time picker or back press.
        swDailyNotifications.setOnCheckedChangeListener { _, isChecked ->
            notificationsOn = isChecked
            refreshDailyNotificationBlock()
        }

        // indexOf gives -1 when the widget city is not in the list, and the max turns that into 0.
        // For example, with ids [5, 9] and widget city 7, the first city is shown.
        checkedItemIndex = Math.max(0, prefs.allCityIds.indexOf(prefs.widgetCityId))
        tvWidgetLocation.text = cityNames[checkedItemIndex]

        bWidgetCity.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.setting_choose_city)
                .setSingleChoiceItems(cityNames, checkedItemIndex) { dialog, which ->
                    if (checkedItemIndex != which) {
                        checkedItemIndex = which
                        prefs.setWidgetCityIdBySelectedIndex(checkedItemIndex)
                        tvWidgetLocation.text = cityNames[checkedItemIndex]
                    }
                    dialog.dismiss()
                }
                .show()
        }

        // The stored index is used directly as a position in refreshIntervalNames.
        tvWidgetRefreshInterval.text = refreshIntervalNames[prefs.widgetRefreshIndex]
        bWidgetUpdateInterval.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.setting_update_interval)
                .setSingleChoiceItems(refreshIntervalNames, prefs.widgetRefreshIndex)
                { dialogInterface, index ->
                    prefs.widgetRefreshIndex = index
                    tvWidgetRefreshInterval.text = refreshIntervalNames[index]
                    dialogInterface.dismiss()
                }
                .show()
        }

        bBuyNoAds.setOnClickListener { buyNoAds() }

        tvTemperatureUnit.text = getString(prefs.tempUnit.nameResId)
        bTemperatureUnit.setOnClickListener {
            // The options follow the enum's declaration order, so the selector position maps
            // straight back through values()[position]; the same pattern is used for the other
            // units below.
            val options = TemperatureUnit.values().map { getString(it.nameResId) }
            selector(getString(R.string.setting_temperature_unit), options) { dialog, position ->
                val unit = TemperatureUnit.values()[position]
                prefs.tempUnit = unit
                tvTemperatureUnit.setText(unit.nameResId)
            }
        }

        tvPressureUnit.text = getString(prefs.pressureUnit.nameResId)
        bPressureUnit.setOnClickListener {
            val options = PressureUnit.values().map { getString(it.nameResId) }
            selector(getString(R.string.setting_pressure_unit), options) { dialog, position ->
                val unit = PressureUnit.values()[position]
                prefs.pressureUnit = unit
                tvPressureUnit.setText(unit.nameResId)
            }
        }

        tvSpeedUnit.text = getString(prefs.speedUnit.nameResId)
        bSpeedUnit.setOnClickListener {
            val options = SpeedUnit.values().map { getString(it.nameResId) }
            selector(getString(R.string.setting_speed_unit), options) { dialog, position ->
                val unit = SpeedUnit.values()[position]
                prefs.speedUnit = unit
                tvSpeedUnit.setText(unit.nameResId)
            }
        }

        tvDistanceUnit.text = getString(prefs.distanceUnit.nameResId)
        bDistanceUnit.setOnClickListener {
            val options = DistanceUnit.values().map { getString(it.nameResId) }
            selector(getString(R.string.setting_distance_unit), options) { dialog, position ->
                val unit = DistanceUnit.values()[position]
                prefs.distanceUnit = unit
                tvDistanceUnit.setText(unit.nameResId)
            }
        }

        bChangeConsent.setOnClickListener { consentHelper.changeConsent() }
        tvPrivacyPolicy.setOnClickListener { openUrl(getString(R.string.privacy_link)) }

        ibBack.setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // This is checked on every resume, so the consent button follows the helper's current
        // answer after returning from other screens.
        if (consentHelper.shouldShowConsentSetting())
            bChangeConsent.visibility = View.VISIBLE
        else
            bChangeConsent.visibility = View.GONE

        // Covers ads that were removed earlier, such as by a previous purchase.
        if (prefs.areAdsOff)
            hideRemoveAdsButton()
    }

    override fun onPause() {
        super.onPause()
        // Pushes any city, interval or unit changes made here to the home-screen widgets.
        AbstractWidgetProvider.updateWidgets(applicationContext)
    }

    /**
     * Greys out the row when the ongoing notification is off and reloads its interval label from
     * prefs.
     */
    private fun refreshForegroundNotificationBlock() {
        var checkTextColor = ContextCompat.getColor(this, R.color.main_text_color)
        var checkBackground = R.drawable.rect_checked
        if (!prefs.foregroundNotificationOn) {
            checkTextColor = ContextCompat.getColor(this, R.color.secondary_text_color)
            checkBackground = R.drawable.rect_unchecked
        }
        tvNotificationRefreshName.setTextColor(checkTextColor)
        tvNotificationRefreshValue.setBackgroundResource(checkBackground)
        tvNotificationRefreshValue.text = refreshIntervalNames[prefs.foregroundNotificationsRefreshIndex]
    }

    private fun refreshDailyNotificationBlock() {
        var checkTextColor = ContextCompat.getColor(this, R.color.main_text_color)
        var checkBackground = R.drawable.rect_checked
        if (!notificationsOn) {
            checkTextColor = ContextCompat.getColor(this, R.color.secondary_text_color)
            checkBackground = R.drawable.rect_unchecked
        }
        tvDailyNotificationTimeTitle.setTextColor(checkTextColor)
        tvDailyNotificationTimeValue.setBackgroundResource(checkBackground)
        tvDailyNotificationTimeValue.text = getString(R.string.time_format, hour, minute)
    }

    /**
     * The alarm time is set before setAlarm so that arming uses the new hour and minute; the
     * on/off flag is stored, and then the alarm is armed or cancelled.
     */
    internal fun updateNotificationsSetting() {
        prefs.notificationsHour = hour
        prefs.notificationsMinute = minute
        notifAlarmManger.setAlarmTime(hour, minute)
        prefs.areNotificationsOn = notificationsOn
        if (notificationsOn)
            notifAlarmManger.setAlarm()
        else
            notifAlarmManger.cancelAlarm()
    }

    internal fun buyNoAds() {
        // This product id must match the case in handlePurchase for the purchase to take effect.
        billingManager.initiatePurchaseFlow("remove_ads", BillingClient.SkuType.INAPP)
    }

    override fun onBillingClientSetupFinished() {
        // Requests details for the remove_ads product once billing is ready; the response is not
        // used.
        billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP,
            listOf("remove_ads"), SkuDetailsResponseListener { responseCode, skuDetailsList ->
        })
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        // A null list means there is nothing to process.
        purchases ?: return
        for (purchase in purchases)
            handlePurchase(purchase)
    }

    override fun onConsumeFinished(token: String, result: Int) {
        //Do nothing
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only the remove_ads product is acted on; any other product is ignored.
        when (purchase.sku) {
            "remove_ads" -> {
                prefs.areAdsOff = true
                hideBanner()
                hideRemoveAdsButton()
            }
        }
    }

    private fun hideRemoveAdsButton() {
        bBuyNoAds.visibility = View.GONE
    }

    override fun onBackPressed() {
        // Saves the daily notification fields before leaving, so a switch toggle made without
        // picking a time is stored too.
        updateNotificationsSetting()
        super.onBackPressed()
    }
}
