/*
 * Lays out two equal-width buttons in a row and forwards their clicks to one listener: the first
 * to leftClick, the second to rightClick.
 */
package com.zalsano.general.weidget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

/** A "取消" and a "确定" button side by side. */
class ButtonGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface OnClickGroupListener {
        fun leftClick()
        fun rightClick()
    }

    /**
     * Stays null until setOnGroupListener is called, so earlier clicks do nothing.
     */
    private var listener: OnClickGroupListener? = null

    init {
        orientation = HORIZONTAL
        addButton("取消", 0) { listener?.leftClick() }
        // The right button gets a 16dp start gap in pixels: 32 px at density 2.
        addButton("确定", (16 * resources.displayMetrics.density).toInt()) { listener?.rightClick() }
    }

    private fun addButton(text: String, marginStart: Int, click: () -> Unit) {
        // Width 0 with weight 1 splits the row's width evenly between the buttons.
        val params = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { this.marginStart = marginStart }
        addView(Button(context).apply {
            this.text = text
            setOnClickListener { click() }
        }, params)
    }

    fun setOnGroupListener(listener: OnClickGroupListener) {
        this.listener = listener
    }
}
