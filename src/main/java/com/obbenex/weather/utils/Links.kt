package com.obbenex.weather.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obbenex.weather.R

private fun storeLink(context: Context) = "https://play.google.com/store/apps/details?id=" + context.packageName

/**
 * Opens the app's page in the store.
 */
fun rate(activity: Activity) = activity.openUrl(storeLink(activity))

fun shareApp(activity: Activity) {
    val share = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, storeLink(activity)))
    activity.startActivity(Intent.createChooser(share, activity.getString(R.string.menu_share)))
}

fun Context.openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
