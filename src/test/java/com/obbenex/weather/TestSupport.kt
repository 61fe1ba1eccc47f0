package com.obbenex.weather

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obbenex.weather.viewModel.MainActivityVM
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import weatherapi.WeatherApiServer

/** The weather API stand-in, started once for the test JVM; the app is pointed at it. */
object WeatherStub {
    val server: WeatherApiServer by lazy {
        WeatherApiServer().start().also { System.setProperty("weather.base_url", it.baseUrl) }
    }
}

const val LONDON = 2643743L
const val PARIS = 2988507L

/** Runs the main looper until the app's background work has made [condition] true. */
fun awaitMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/** Adds a city the way the app does once it has coordinates; returns what the model posted. */
fun addCity(lat: Double, lon: Double, isCurLocation: Boolean = false): Boolean {
    WeatherStub.server
    val model = MainActivityVM(RuntimeEnvironment.getApplication())
    var result: Boolean? = null
    model.weatherUpdatedEvent.observeForever { result = it }
    model.getWeatherForLocation(lat, lon, isCurLocation)
    awaitMain { result != null }
    return result!!
}

fun addLondon(isCurLocation: Boolean = false) = check(addCity(51.5, -0.12, isCurLocation))

fun addParis() = check(addCity(48.85, 2.35))

/** Lays a list out on a phone-sized screen so that its rows are bound. */
fun <T : View> T.laidOut(): T = apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
}

fun RecyclerView.rowAt(position: Int): View = laidOut().findViewHolderForAdapterPosition(position)!!.itemView
