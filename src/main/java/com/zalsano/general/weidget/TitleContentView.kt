/*
 * Builds a row of two TextViews in code and exposes their texts as the title and content
 * properties.
 */
package com.zalsano.general.weidget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** A title on the left and its content on the right; android:text in a layout sets the title. */
class TitleContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val titleTv = TextView(context)
    /**
     * END gravity right-aligns the content text inside its own view.
     */
    private val contentTv = TextView(context).apply { gravity = Gravity.END }

    var title: String?
        get() = titleTv.text?.toString()
        set(value) {
            titleTv.text = value
        }

    var content: String?
        get() = contentTv.text?.toString()
        set(value) {
            contentTv.text = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(titleTv, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Width 0 with weight 1 lets the content take all the space the title leaves, so its text
        // sits at the row's right edge.
        addView(contentTv, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // Reads only android:text from the layout; other attributes are not read here.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        titleTv.text = a.getText(0)
        // recycle frees the TypedArray, so it must not be read after this line.
        a.recycle()
    }
}
