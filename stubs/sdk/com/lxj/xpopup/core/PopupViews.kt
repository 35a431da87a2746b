// Stand-in for the XPopup library (not served here): popup views shown in a plain Dialog.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.FrameLayout

/** A popup's content; [show] puts it in a title-less Dialog, created and set up by [onCreate] on first show. */
open class BasePopupView(context: Context) : FrameLayout(context) {
    internal var dismissOnBackPressed = true
    internal var dismissOnTouchOutside = true
    internal var maxWidth = 0
    private var dialog: Dialog? = null

    fun show() {
        val d = dialog ?: object : Dialog(context) {
            override fun onStop() {
                super.onStop()
                this@BasePopupView.onDismiss()
            }
        }.also {
            dialog = it
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setContentView(this)
            addContent()
            onCreate()
        }
        if (d.isShowing) return
        d.setCancelable(dismissOnBackPressed)
        d.setCanceledOnTouchOutside(dismissOnTouchOutside)
        d.show()
        onShow()
    }

    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
    }

    internal open fun addContent() {}

    protected open fun onCreate() {}

    protected open fun onShow() {}

    protected open fun onDismiss() {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val capped = maxWidth > 0 && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ||
            MeasureSpec.getSize(widthMeasureSpec) > maxWidth)
        super.onMeasure(
            if (capped) MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST) else widthMeasureSpec,
            heightMeasureSpec
        )
    }
}

/** A popup whose content is the layout [getImplLayoutId], inflated into [popupImplView] before [onCreate]. */
abstract class CenterPopupView(context: Context) : BasePopupView(context) {
    protected lateinit var popupImplView: View

    protected abstract fun getImplLayoutId(): Int

    override fun addContent() {
        popupImplView = LayoutInflater.from(context).inflate(getImplLayoutId(), this, false)
        addView(popupImplView)
    }
}
