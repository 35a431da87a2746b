// Stand-in for the XPopup library (not served here): builder of confirm, loading and custom popups.
package com.lxj.xpopup

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener

private const val WRAP = android.view.ViewGroup.LayoutParams.WRAP_CONTENT

object XPopup {
    /** Colour (or colour resource id) of the confirm buttons. */
    private var primaryColor = 0

    @JvmStatic
    fun setPrimaryColor(color: Int) {
        primaryColor = color
    }

    class Builder(context: Context?) {
        private val context = requireNotNull(context)
        private var backDismiss = true
        private var outsideDismiss = true
        private var maxWidth = 0

        fun dismissOnBackPressed(value: Boolean) = apply { backDismiss = value }

        fun dismissOnTouchOutside(value: Boolean) = apply { outsideDismiss = value }

        fun maxWidth(value: Int) = apply { maxWidth = value }

        fun asCustom(popup: BasePopupView): BasePopupView = popup.also {
            it.dismissOnBackPressed = backDismiss
            it.dismissOnTouchOutside = outsideDismiss
            it.maxWidth = maxWidth
        }

        fun asConfirm(title: CharSequence?, content: CharSequence?, confirmListener: OnConfirmListener?) =
            asConfirm(title, content, null, null, confirmListener, null, false)

        fun asConfirm(
            title: CharSequence?, content: CharSequence?, cancelText: CharSequence?, confirmText: CharSequence?,
            confirmListener: OnConfirmListener?, cancelListener: OnCancelListener?, isHideCancel: Boolean
        ): BasePopupView {
            // The confirm popup is built from plain Android views here, while the XPopup library
            // inflates its own confirm layout.
            val popup = BasePopupView(context)
            val pad = (16 * context.resources.displayMetrics.density).toInt()
            fun button(text: CharSequence?, default: String, action: () -> Unit) = Button(context).apply {
                this.text = text ?: default
                setOnClickListener { action(); popup.dismiss() }
            }
            val cancel = button(cancelText, "取消") { cancelListener?.onCancel() }
            cancel.visibility = if (isHideCancel) View.GONE else View.VISIBLE
            val confirm = button(confirmText, "确定") { confirmListener?.onConfirm() }
            // A value whose top byte is 0x7f is resolved as a colour resource here, while the
            // XPopup library reads setPrimaryColor as a plain colour value.
            if (primaryColor != 0) confirm.setTextColor(
                if (primaryColor ushr 24 == 0x7f) ContextCompat.getColor(context, primaryColor) else primaryColor
            )
            popup.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
                addView(TextView(context).apply { text = title; textSize = 18f; setTypeface(typeface, Typeface.BOLD) })
                addView(TextView(context).apply { text = content; setPadding(0, pad, 0, pad) })
                addView(LinearLayout(context).apply {
                    addView(cancel, LinearLayout.LayoutParams(0, WRAP, 1f))
                    addView(confirm, LinearLayout.LayoutParams(0, WRAP, 1f))
                })
            })
            return asCustom(popup)
        }

        fun asLoading(): BasePopupView {
            val popup = BasePopupView(context)
            val pad = (16 * context.resources.displayMetrics.density).toInt()
            popup.addView(LinearLayout(context).apply {
                setPadding(pad, pad, pad, pad)
                gravity = Gravity.CENTER_VERTICAL
                addView(ProgressBar(context))
                addView(TextView(context).apply { text = "加载中"; setPadding(pad, 0, 0, 0) })
            })
            return asCustom(popup)
        }
    }
}
