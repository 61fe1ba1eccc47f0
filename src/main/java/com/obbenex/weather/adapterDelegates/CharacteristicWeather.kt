/*
 * Holds one labelled weather reading as display-ready title and value strings.
 */
package com.obbenex.weather.adapterDelegates

class CharacteristicWeather(
    val index: Int,
    val title: String,
    val value: String
) : DisplayableItem
