/*
 * Loads a font from the assets and applies it to every TextView in a view tree.
 */
package com.obbenex.weather.utils

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class TypefaceTool(context: Context) {

    var regular: Typeface = Typeface.createFromAsset(context.assets, "fonts/regular.ttf")

    private fun setTypeFace(textView: TextView) {
        textView.typeface = regular
    }

    /**
     * Walks child views recursively. Subclasses of TextView, such as Button, are matched too.
     */
    fun setAllTextViewsTypeFace(view: View) {
        when (view) {
            is TextView -> setTypeFace(view)
            is ViewGroup -> for (i in 0 until view.childCount) setAllTextViewsTypeFace(view.getChildAt(i))
        }
    }
}
