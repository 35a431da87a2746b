/*
 * Shows short toasts; the warn, error and success variants all go through the same show and look
 * alike.
 */
package com.zalsano.general.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun showWarn(context: Context, msg: CharSequence?) = show(context, msg)
    fun showError(context: Context, msg: CharSequence?) = show(context, msg)
    fun showSuccess(context: Context, msg: CharSequence?) = show(context, msg)

    /**
     * A null message shows an empty toast rather than failing.
     */
    private fun show(context: Context, msg: CharSequence?) =
        Toast.makeText(context, msg ?: "", Toast.LENGTH_SHORT).show()
}
