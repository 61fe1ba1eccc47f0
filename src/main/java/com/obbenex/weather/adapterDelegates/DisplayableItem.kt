/*
 * Marker type for every row model, letting a single List<DisplayableItem> feed all the delegates.
 */
package com.obbenex.weather.adapterDelegates

interface DisplayableItem
