package com.obbenex.weather.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.obbenex.weather.R
import com.obbenex.weather.adapters.AddCityAdapter
import com.obbenex.weather.app.EK_LATITUDE
import com.obbenex.weather.app.EK_LONGITUDE
import com.obbenex.weather.app.RC_SEARCH_CITY
import com.obbenex.weather.app.WeatherApp.Companion.prefs
import com.obbenex.weather.app.updateCurrentWeatherNotification
import com.obbenex.weather.homeWidget.AbstractWidgetProvider
import com.obbenex.weather.utils.LocationHelper
import com.obbenex.weather.utils.RC_PERMISSIONS_LOCATION
import com.obbenex.weather.utils.RC_TURN_ON_LOCATION
import com.obbenex.weather.utils.arePermissionsGranted
import com.obbenex.weather.utils.hasLocationPermissions
import com.obbenex.weather.utils.requestLocationPermission
import com.obbenex.weather.viewModel.ManageCitiesActivityVM
import org.jetbrains.anko.startActivityForResult

class ManageCitiesActivity : AdsActivity() {

    override var layoutId: Int
        get() = R.layout.activity_manage_cities
        set(value) {}

    internal val model by lazy {
        ViewModelProvider(this).get(ManageCitiesActivityVM::class.java)
    }

    private val adapter by lazy { AddCityAdapter(this) }

    private val locationHelper by lazy {
        LocationHelper(this, object : LocationHelper.Callback {
            override fun onLocationDetected(lat: Double, lng: Double) {
                model.getWeatherForLocation(lat, lng, true)
            }

            override fun onLocationFailed() {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val lvCities = findViewById<ListView>(R.id.lvCities)
        lvCities.adapter = adapter
        lvCities.setOnItemClickListener { _, _, position, _ ->
            if (position == 0 && !prefs.hasLocationCity) {
                addCurrentLocation()
            } else if (adapter.getItem(position) == AddCityAdapter.ADD_CITY_ID) {
                startActivityForResult<SearchCityActivity>(RC_SEARCH_CITY)
                click()
            }
        }

        model.weatherUpdatedEvent.observe(this, Observer {
            adapter.refresh()
            updateCurrentWeatherNotification()
            AbstractWidgetProvider.updateWidgets(this)
        })

        findViewById<View>(R.id.ibBack).setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        adapter.refresh()
    }

    private fun addCurrentLocation() {
        if (hasLocationPermissions(this)) {
            locationHelper.getLocationWithSettingsCheck()
        } else {
            requestLocationPermission(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == RC_SEARCH_CITY && data != null) {
            model.getWeatherForLocation(
                data.getDoubleExtra(EK_LATITUDE, 0.0),
                data.getDoubleExtra(EK_LONGITUDE, 0.0),
                false
            )
        } else if (resultCode == RESULT_OK && requestCode == RC_TURN_ON_LOCATION) {
            locationHelper.getLocationWithSettingsCheck()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == RC_PERMISSIONS_LOCATION && arePermissionsGranted(permissions, grantResults)) {
            locationHelper.getLocationWithSettingsCheck()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
