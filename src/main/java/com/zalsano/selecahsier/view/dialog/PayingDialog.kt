/*
 * Shows a centred popup with a looping frame animation and a close button that counts down after
 * the popup appears. onCreate binds the layout and wires the button. onShow starts the countdown,
 * and onDismiss stops the animation and disposes the countdown. Clicking close runs callback, then
 * dismisses.
 */
package com.zalsano.selecahsier.view.dialog

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import com.jakewharton.rxbinding4.view.clicks
import com.lxj.xpopup.core.CenterPopupView
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.DialogPayingBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class PayingDialog(
    context: Context,
    val callback: () -> Unit,
) : CenterPopupView(context) {

    companion object {
        /**
         * Serves both as the number of countdown ticks and as the click throttle window in
         * seconds.
         */
        private const val COUNT = 15L
    }

    private lateinit var viewBinding: DialogPayingBinding

    private var anim: AnimationDrawable? = null

    private var disposable: Disposable? = null

    override fun onCreate() {
        viewBinding = DialogPayingBinding.bind(popupImplView)
        addListener()
    }

    private fun addListener() {
        // The background of payingIv must be an AnimationDrawable, or this cast throws.
        anim = viewBinding.payingIv.background as AnimationDrawable
        anim?.start()
        // throttleFirst passes the first click and drops the rest for 15 seconds.
        viewBinding.closeBtn.clicks().throttleFirst(COUNT, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                callback()
                dismiss()
            }
    }

    override fun onShow() {
        super.onShow()
        anim?.start()
        // interval emits 0, 1, 2 and so on, starting at once; take stops after the value 14.
        disposable = Observable.interval(0, 1, TimeUnit.SECONDS).take(COUNT)
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                viewBinding.closeBtn.text = "(${COUNT - it}秒)"
                // At it = 14 the remaining count is 1, so the label becomes the final one and the
                // button is enabled; the labels run from 15 down to 2 seconds, then switch.
                if ((COUNT - it) <= 1) {
                    viewBinding.closeBtn.text = "关闭"
                    viewBinding.closeBtn.isEnabled = true
                }
            }
    }

    override fun onDismiss() {
        super.onDismiss()
        anim?.stop()
        disposable?.dispose()
    }

    /**
     * Works only after onCreate has bound viewBinding; an earlier call throws because the lateinit
     * property is unset.
     */
    fun setMessage(msg: String, subtitle: String) {
        viewBinding.tipsTv.text = msg
        viewBinding.contentTipTv.text = subtitle
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_paying
    }
}
