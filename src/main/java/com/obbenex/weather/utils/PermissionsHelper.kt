/*
 * Checks and requests the coarse location permission and reads the grant results that come back.
 * requestLocationPermission either asks directly or first shows an explanation dialog whose OK
 * button asks. Both routes use RC_PERMISSIONS_LOCATION, so the activity can pass the results to
 * isLocationPermissionsGranted. Each granted check also clears the permission's denied-forever
 * flag in WeatherApp.prefs.
 */
package com.obbenex.weather.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obbenex.weather.R
import com.obbenex.weather.app.WeatherApp

const val RC_PERMISSIONS_LOCATION = 101
private val PERMISSIONS_LOCATION = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION
)

private fun hasPermissions(context: Context, permissionList: Array<String>) =
    permissionList.all { permission -> hasPermission(context, permission) }

/**
 * A granted permission resets its denied-forever preference as a side effect, so the check is not
 * read-only.
 */
private fun hasPermission(context: Context, permission: String): Boolean {
    val isPermissionGranted =
        ContextCompat.checkSelfPermission(
            context, permission
        ) == PackageManager.PERMISSION_GRANTED
    if (isPermissionGranted)
        WeatherApp.prefs.setIsPermissionDeniedForever(permission, false)
    return isPermissionGranted
}

/**
 * Mismatched lengths give false. Two empty arrays give true. For example, one permission with a
 * result of PERMISSION_DENIED returns false at index 0.
 */
fun arePermissionsGranted(
    permissionsToGrant: Array<out String>,
    grantResults: IntArray
): Boolean {
    if (permissionsToGrant.size != grantResults.size) {
        return false
    }
    permissionsToGrant.indices.forEach {
        if (grantResults[it] != PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

fun hasLocationPermissions(context: Context) = hasPermissions(context, PERMISSIONS_LOCATION)
fun requestLocationPermission(activity: Activity) {
    // The dialog is shown when the system says a rationale should be given for any listed
    // permission.
    val showRational =
        PERMISSIONS_LOCATION.any { permission ->
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                permission
            )
        }
    if (showRational) {
        activity.showLocationPermissionRational()
    } else {
        ActivityCompat.requestPermissions(
            activity,
            PERMISSIONS_LOCATION,
            RC_PERMISSIONS_LOCATION
        )
    }
}
/**
 * PERMISSIONS_LOCATION holds one entry, so an empty grantResults array gives false.
 */
fun isLocationPermissionsGranted(grantResults: IntArray) =
    arePermissionsGranted(PERMISSIONS_LOCATION, grantResults)

private fun Activity.showLocationPermissionRational() {
    AlertDialog.Builder(this)
        .setMessage(getString(R.string.location_permissions_explanation))
        .setTitle(R.string.location_permissions_title)
        .setPositiveButton(R.string.ok) { di, _ ->
            ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_LOCATION,
                RC_PERMISSIONS_LOCATION
            )
            di.dismiss()
        }
        .setNegativeButton(R.string.cancel) { di, _ ->
            di.dismiss()
        }
        .create().show()
}
