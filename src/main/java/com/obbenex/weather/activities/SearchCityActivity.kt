package com.obbenex.weather.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.obbenex.weather.R
import com.obbenex.weather.adapters.SearchCitiesAdapter
import com.obbenex.weather.app.EK_LATITUDE
import com.obbenex.weather.app.EK_LONGITUDE
import com.obbenex.weather.app.WEATHER_API_KEY
import com.obbenex.weather.app.WeatherApp
import com.obbenex.weather.app.getLanguage
import com.obbenex.weather.http.WeatherOkHttpClient
import org.jetbrains.anko.doAsync
import java.io.IOException

/**
 * Finds cities by name as it is typed; picking one returns its coordinates.
 */
class SearchCityActivity : AppCompatActivity() {

    private val adapter by lazy { SearchCitiesAdapter(this) }
    private val etSearch by lazy { findViewById<EditText>(R.id.etSearch) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_city)
        WeatherApp.typefaceTool.setAllTextViewsTypeFace(window.decorView)

        val lvCities = findViewById<ListView>(R.id.lvCities)
        lvCities.adapter = adapter
        lvCities.setOnItemClickListener { _, _, position, _ ->
            val city = adapter.getItem(position)
            setResult(RESULT_OK, Intent()
                .putExtra(EK_LATITUDE, city.coord.lat)
                .putExtra(EK_LONGITUDE, city.coord.lon))
            finish()
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                search(s.toString().trim())
            }
        })

        findViewById<View>(R.id.ibBack).setOnClickListener { onBackPressed() }
    }

    private fun search(name: String) {
        if (name.isEmpty()) {
            adapter.clearCities()
            return
        }
        doAsync {
            val cities = try {
                WeatherOkHttpClient.getInstance().service.getWeatherByCityName(
                    mapOf("q" to name, "lang" to getLanguage(), "mode" to "json", "appid" to WEATHER_API_KEY)
                ).execute().body()
            } catch (e: IOException) {
                null
            }
            runOnUiThread {
                // A slower answer to an older query must not replace the newer one.
                if (etSearch.text.toString().trim() == name) adapter.setCities(cities)
            }
        }
    }
}
