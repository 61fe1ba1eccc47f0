/*
 * Builds a Retrofit WeatherOkService on a default OkHttpClient with Gson conversion, and shares it
 * through a lazily created single instance.
 */
package com.obbenex.weather.http

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WeatherOkHttpClient {
    private val client = OkHttpClient.Builder()
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)
        .build()

    /**
     * Relative paths in WeatherOkService resolve against BASE_URL, and Retrofit requires a base
     * URL that ends in "/".
     */
    val service: WeatherOkService = retrofit.create(WeatherOkService::class.java)

    companion object {
        /**
         * The system property weather.base_url points the app at another server, such as the
         * stand-in in stubs/weatherapi.
         */
        private val BASE_URL = System.getProperty("weather.base_url") ?: "https://api.openweathermap.org/data/2.5/"


        private var instance: WeatherOkHttpClient? = null

        // The first call creates the instance; every later call returns that same object.
        fun getInstance(): WeatherOkHttpClient {
            if (instance == null) {
                instance = WeatherOkHttpClient()
            }
            return instance!!
        }
    }
}
