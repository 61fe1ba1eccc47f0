/*
 * Stand-in for the Google consent library (com.google.ads.consent), which no registry here
 * serves. Only the members the app calls. The status is kept in the app's preferences and starts
 * UNKNOWN; with no location server to ask, the request location is always EEA-or-unknown. The
 * form is a plain dialog offering personalized ads, non-personalized ads and the ad-free version,
 * and reports the choice to its listener.
 */
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(errorDescription: String) {}
}

class ConsentInformation private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ads_consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString(KEY_STATUS, null) ?: ConsentStatus.UNKNOWN.name)
        set(value) {
            prefs.edit().putString(KEY_STATUS, value.name).apply()
        }

    val isRequestLocationInEeaOrUnknown: Boolean
        get() = true

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    companion object {
        private const val KEY_STATUS = "consent_status"

        fun getInstance(context: Context) = ConsentInformation(context)
    }
}

class ConsentForm private constructor(private val context: Context, private val listener: ConsentFormListener?) {

    fun load() {
        Handler(Looper.getMainLooper()).post { listener?.onConsentFormLoaded() }
    }

    fun show() {
        val choices = arrayOf(
            "Personalized ads" to ConsentStatus.PERSONALIZED,
            "Non-personalized ads" to ConsentStatus.NON_PERSONALIZED,
            "Ad-free version" to ConsentStatus.UNKNOWN
        )
        AlertDialog.Builder(context)
            .setTitle("Ads")
            .setCancelable(false)
            .setItems(choices.map { it.first }.toTypedArray()) { _, which ->
                val status = choices[which].second
                ConsentInformation.getInstance(context).consentStatus = status
                listener?.onConsentFormClosed(status, status == ConsentStatus.UNKNOWN)
            }
            .show()
        listener?.onConsentFormOpened()
    }

    class Builder(private val context: Context, privacyUrl: URL) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }

        fun withPersonalizedAdsOption() = this

        fun withNonPersonalizedAdsOption() = this

        fun withAdFreeOption() = this

        fun build() = ConsentForm(context, listener)
    }
}
