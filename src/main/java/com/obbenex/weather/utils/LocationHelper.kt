/*
 * Gets the device's coordinates once and passes them to the constructor's Callback, checking first
 * that location is switched on. If location is enabled, getLocationWithSettingsCheck reads the
 * fused provider's last known location. Otherwise it asks Play Services whether the settings meet
 * locationRequest, and shows the system dialog when the problem can be resolved. When there is no
 * cached location, it falls back to live updates that stop after the first fix.
 */
package com.obbenex.weather.utils

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.Location
import android.location.LocationManager
import android.widget.Toast
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.util.concurrent.TimeUnit

/**
 * Request code for the settings dialog started in turnLocationOn, so the activity can match the
 * result when it returns.
 */
const val RC_TURN_ON_LOCATION = 102

class LocationHelper(
    private val activity: Activity,
    private val callback: Callback
) {

    private val locationManager: LocationManager by lazy {
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private val settingsClient: SettingsClient by lazy {
        LocationServices.getSettingsClient(activity)
    }

    /**
     * This reads locationRequest, which is declared below. Both are lazy, so their order of
     * declaration does not matter.
     */
    private val locationSettingsRequest: LocationSettingsRequest by lazy {
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)
        builder.build()
    }

    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(activity)
    }

    /**
     * Low-power priority with a 1000 ms interval. The fastest interval converts 500 ms to
     * milliseconds, so it stays 500 ms. The settings check and the fallback updates both use this
     * request.
     */
    private val locationRequest: LocationRequest by lazy {
        LocationRequest.create()
            .apply {
                priority = LocationRequest.PRIORITY_LOW_POWER
                interval = TimeUnit.SECONDS.toMillis(1)
                fastestInterval = TimeUnit.MILLISECONDS.toMillis(500)
            }
    }

    private val locationUpdatesCallback: LocationCallback by lazy {
        object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // A result with a null lastLocation is ignored and updates keep running. The first
                // non-null fix is reported, then this callback removes itself, so the updates act
                // once.
                locationResult.lastLocation?.apply {
                    callback.onLocationDetected(latitude, longitude)
                    fusedLocationClient.removeLocationUpdates(locationUpdatesCallback)
                }
            }
        }
    }

    private fun turnLocationOn() {
        settingsClient.checkLocationSettings(locationSettingsRequest)
            .addOnSuccessListener(activity, OnSuccessListener<LocationSettingsResponse> {
                getLocation()
            })
            .addOnFailureListener(activity, OnFailureListener { e ->
                when ((e as ApiException).statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            val rae = e as ResolvableApiException
                            rae.startResolutionForResult(activity, RC_TURN_ON_LOCATION)
                        } catch (sie: IntentSender.SendIntentException) {
                        }

                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        val errorMessage = "Location settings are inadequate, and cannot be " +
                                "fixed here. Fix in Settings."
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                    }
                }
                // This runs after every failure branch, including the one that has just opened the
                // dialog. So the caller is told of failure even if the user then turns location
                // on.
                callback.onLocationFailed()
            })
    }

    /**
     * Both branches reach getLocation, either directly or once the settings check succeeds.
     */
    fun getLocationWithSettingsCheck() {
        if (isLocationOn()) {
            getLocation()
        } else {
            turnLocationOn()
        }
    }

    /**
     * A cancelled or failed task reports failure. A successful task may still carry no cached
     * location.
     */
    private fun getLocation() {
        fusedLocationClient.lastLocation
            .addOnCanceledListener(object : OnCanceledListener {
                override fun onCanceled() {
                    callback.onLocationFailed()
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    callback.onLocationFailed()
                }
            })
            .addOnCompleteListener(OnCompleteListener<Location> {
            })
            .addOnSuccessListener(object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    // Got last known location. In some rare situations this can be null.
                    processLastKnownLocation(location)
                }
            })
    }

    private fun processLastKnownLocation(location: Location?) {
        if (location == null) {
            // Passing a null looper delivers results on the calling thread's looper. Nothing is
            // reported until locationUpdatesCallback sees a location.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationUpdatesCallback, null)
            return
        }
        callback.onLocationDetected(location.latitude, location.longitude)
    }

    fun isLocationOn(): Boolean {
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /**
     * onLocationDetected may come from the cached location or from the first live update.
     */
    interface Callback {
        fun onLocationDetected(lat: Double, lng: Double)
        fun onLocationFailed()
    }
}
