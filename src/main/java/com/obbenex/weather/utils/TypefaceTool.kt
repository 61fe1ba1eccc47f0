package com.obbenex.weather.utils

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

class TypefaceTool(context: Context) {

    /**
     * Loaded once in the constructor; a missing asset makes construction throw.
     */
    var regular: Typeface = Typeface.createFromAsset(context.assets, "fonts/regular.ttf")

    private fun setTypeFace(textView: TextView) {
        textView.typeface = regular
    }

    fun setAllTextViewsTypeFace(view: View) {
    }
}
