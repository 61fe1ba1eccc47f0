/*
 * Asks the consent SDK for the user's ad consent status. When that status is still unknown and the
 * request is from the EEA or an unknown location, it loads and shows the consent form.
 * checkConsent starts the update, and its listener calls changeConsent, which loads the lazily
 * built form. The form's loaded callback then shows it. Closing the form stores the
 * personalized-ads choice in prefs and tells the Callback if the user picked the ad-free option,
 * while a flag stops overlapping checks.
 */
package com.obbenex.weather.ads

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import java.net.URL

class ConsentHelper(
        val activity: AppCompatActivity,
        val callback: Callback) {

    interface Callback {
        fun onUserPrefersNoAds()
    }

    /**
     * Set while a consent info update is in flight, so repeated checkConsent calls return early.
     * Each listener outcome clears it.
     */
    private var checkInProgress = false

    fun checkConsent() {
        if (checkInProgress) {
            return
        }
        checkInProgress = true
        val consentInformation = ConsentInformation.getInstance(activity)
        // The update runs asynchronously, and its result arrives in one of the two listener
        // methods below.
        consentInformation.requestConsentInfoUpdate(arrayOf(activity.getString(R.string.admob_pub_id)), object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                when {
                    // A known status (personalized or non-personalized) means the user has already
                    // answered, so no form is shown.
                    consentInformation.consentStatus != ConsentStatus.UNKNOWN -> {
                        checkInProgress = false
                        return
                    }
                    // With the status unknown, the form is offered only when the SDK places the
                    // request in the EEA or cannot tell. Elsewhere nothing happens.
                    consentInformation.isRequestLocationInEeaOrUnknown -> changeConsent()
                }
                checkInProgress = false
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                checkInProgress = false
            }

        })
    }

    /**
     * Built once on first use, so repeated changeConsent calls reuse the same form and listener.
     */
    private val consentForm: ConsentForm by lazy {
        val privacyUrl =
                URL(activity.getString(R.string.privacy_link))
        ConsentForm.Builder(activity, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        // The form loads asynchronously, and if the activity is finishing by then,
                        // the form is not shown.
                        if (activity.isFinishing) {
                            return
                        }
                        try {
                            showConsentForm()
                        } catch (ex: WindowManager.BadTokenException) {
                            // The activity window is no longer valid
                        }
                    }

                    override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {
                        // Only the two explicit choices update the stored flag, and any other
                        // status keeps the previous value. The ad managers read that flag to
                        // decide on non-personalized requests.
                        when (consentStatus) {
                            ConsentStatus.PERSONALIZED -> {
                                WeatherApp.prefs.adsConsentGiven = true
                            }
                            ConsentStatus.NON_PERSONALIZED -> {
                                WeatherApp.prefs.adsConsentGiven = false
                            }
                            else -> {}
                        }
                        // The value is a nullable Boolean, so only an explicit true triggers the
                        // callback.
                        if (userPrefersAdFree == true) {
                            callback.onUserPrefersNoAds()
                        }
                    }

                    override fun onConsentFormError(errorDescription: String) {}

                    override fun onConsentFormOpened() {}
                }).withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build()
    }

    /**
     * True only when ads are still on and the request location is in the EEA or unknown.
     */
    fun shouldShowConsentSetting(): Boolean {
        val info = ConsentInformation.getInstance(activity)
        return !WeatherApp.prefs.areAdsOff && info.isRequestLocationInEeaOrUnknown
    }

    fun changeConsent() {
        try {
            // load() only starts loading, and the form is shown later from onConsentFormLoaded.
            // Runtime exceptions from building or loading the form are swallowed here.
            consentForm.load()
        } catch (ex: RuntimeException) {
        }
    }

    private fun showConsentForm() {
        consentForm.show()
    }

}
