/*
 * Declares the Retrofit calls: the weather and forecast endpoints send their map entries as URL
 * query parameters and parse replies with Gson, while clicked and shown fetch a given URL and
 * return the raw body.
 */
package com.obbenex.weather.http

import com.obbenex.weather.data.CurWeatherData
import com.obbenex.weather.data.Forecast

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface WeatherOkService {
    /**
     * Uses the same "weather" path as getWeather but expects a JSON array in the reply.
     */
    @GET("weather")
    fun getWeatherByCityName(@QueryMap queries: Map<String, String>): Call<MutableList<CurWeatherData>>

    @GET("weather")
    fun getWeather(@QueryMap queries: Map<String, String>): Call<CurWeatherData>

    @GET("forecast")
    fun getForecast(@QueryMap queries: Map<String, String>): Call<Forecast>

    @GET
    fun clicked(@Url url: String): Call<ResponseBody>

    @GET
    fun shown(@Url url: String): Call<ResponseBody>
}
