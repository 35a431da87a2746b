/*
 * Runs the checkout payment screen. It shows the settlement totals, switches between barcode and
 * face payment, and sends a scanned pay code through the settlement view model. A countdown starts
 * from a posted runnable, then continues as a chain of coroutine ticks, and calls giveUp on the
 * pay view model when it reaches zero. Pay requests and status queries share one result callback,
 * which shows or dismisses a blocking popup around the paying dialog, updates its message, or
 * offers a retry query. Both view models are activity-scoped, so any screen in the same activity
 * sees the same instances.
 */
package com.zalsano.selecahsier.view.fragment

import android.annotation.SuppressLint
import android.graphics.Paint
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.jakewharton.rxbinding4.widget.checkedChanges
import com.jakewharton.rxbinding4.widget.editorActions
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.zalsano.general.base.BaseFragment
import com.zalsano.general.enums.PaySence
import com.zalsano.general.utils.Constants
import com.zalsano.general.utils.Logger
import com.zalsano.general.utils.ResultCallback
import com.zalsano.general.utils.SoundUtil
import com.zalsano.general.utils.ToastUtil
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.FragmentPayBinding
import com.zalsano.selecahsier.view.dialog.PayingDialog
import com.zalsano.selecahsier.viewmodel.PayViewModel
import com.zalsano.selecahsier.viewmodel.SettleViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class PayFragment:BaseFragment<FragmentPayBinding>() {

    private var countdownTime = 0
    private val payViewModel by activityViewModels<PayViewModel>()
    private val settleViewModel by activityViewModels<SettleViewModel>()

    /**
     * The dialog's close action cancels the payment in progress, then asks whether to keep
     * querying; confirming reissues the status query with the shared callback.
     */
    private val payDialog: PayingDialog by lazy {
        PayingDialog(requireContext()) {
            settleViewModel.cancelPay()
            XPopup.Builder(context).maxWidth(500).dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.tips), "暂未查询到支付结果，是否继续查询", "取消", "继续查询", {
                    payNewStatusQuery()
                }, {
                }, false).show()
        }
    }
    /**
     * Wraps payDialog and ignores back presses and outside touches, so only the result callback's
     * after, error or message paths close it.
     */
    private val payingLoading: BasePopupView by lazy {
        XPopup.Builder(requireContext())
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asCustom(payDialog)
    }

    /**
     * Posted once from init, so the first tick runs one second after the view shows 90.
     */
    private val hidden by lazy { Runnable { countdown() } }
    /**
     * Each tick replaces this with the job it launches for the next tick, so cancelling it stops
     * the tick waiting in its delay and ends the chain.
     */
    private var countdownJob: Job? = null

    override fun getViewBinding(): Class<FragmentPayBinding> = FragmentPayBinding::class.java

    override fun init() {
        countdownTime = 90
        mViewBinding.shutDownTv.text = getString(R.string.close_time_str, countdownTime.toString())
        view?.postDelayed(hidden,1000)
    }

    /**
     * Each tick runs 1 s apart: init shows 90, the first tick shows 89, and giveUp() fires one
     * second after 0 is shown, about 91 s after init. The ticks end with the view, or when the
     * pay screen is closed.
     */
    private fun countdown(){
        countdownJob = viewLifecycleOwner.lifecycleScope.launch {
            countdownTime--
            mViewBinding.shutDownTv.text = getString(R.string.close_time_str, countdownTime.toString())
            delay(1000)
            if(countdownTime <= 0){
                payViewModel.giveUp()
            }else{
                countdown()
            }
        }
    }

    override fun onStop() {
        // Removes only the pending first tick; ticks already in the coroutine chain keep running
        // until the view's lifecycle scope ends.
        view?.removeCallbacks(hidden)
        super.onStop()
    }


    @SuppressLint("CheckResult")
    override fun addListener() {
        // Keeps the soft keyboard from opening while the field holds focus for scanned input.
        mViewBinding.codePayEt.showSoftInputOnFocus = false
        mViewBinding.codePayEt.requestFocus()
        mViewBinding.closeBtn.setOnClickListener {
            // Stops both the pending first tick and the running coroutine tick before returning to
            // the cart.
            view?.removeCallbacks(hidden)
            countdownJob?.cancel()
            payViewModel.giveUpToCart()
        }
        mViewBinding.shutDownTv.setOnClickListener {
            payViewModel.giveUp()
        }


        // throttleLast passes on only the last selection in each 500 ms window, so fast toggling
        // yields one change, delivered on the main thread because it touches views.
        mViewBinding.payTypeRg.checkedChanges()
            .throttleLast(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                when (it) {
                    R.id.codePayBtn -> {
                        SoundUtil(mViewBinding.root.context).tipPlay(R.raw.scan_pay_code_tip)
                        settleViewModel.updatePayMethod(PaySence.BARCODE)
                        mViewBinding.codePayEt.requestFocus()
                    }
                    R.id.facePayBtn -> {
                        settleViewModel.updatePayMethod(PaySence.FACE)
                    }
                }
            }


        // Each editor action reads the whole field as a pay code; the 50 ms debounce turns a burst
        // of actions into one submit.
        mViewBinding.codePayEt.editorActions().debounce(50,TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                val barCode = mViewBinding.codePayEt.text.toString()

                // Only codes of 18 or more characters are sent, and the field is cleared right
                // after so the next scan starts empty.
                if(barCode.isNotEmpty() && barCode.length >= 18 ){
                    settleViewModel.pay(barCode, callback = payingResultCallback)
                    mViewBinding.codePayEt.setText("")
                }else{
                    ToastUtil.showWarn(requireActivity(),"请扫描正确的付款码")
                }

                Logger.d("最终: $barCode")
            }
    }

    private fun payNewStatusQuery(){
        settleViewModel.payNewStatusQuery(payingResultCallback)
    }

    private val payingResultCallback = object : ResultCallback{
        override fun before() {
            payingLoading.show()
        }

        override fun after() {
            payingLoading.dismiss()
        }

        override fun error(code: Int, errMsg: String,confirm: Boolean) {
            payingLoading.dismiss()
            // With confirm set, the error becomes a retry prompt that repeats the status query;
            // otherwise it goes to the fragment's general error handling.
            if(confirm){
                XPopup.Builder(context).maxWidth(500).dismissOnTouchOutside(false)
                    .asConfirm(getString(R.string.tips), errMsg, "取消", "继续查询", {
                        payNewStatusQuery()
                    }, {
                    }, false).show()
            }else{
                this@PayFragment.error(code, errMsg)
            }

        }

        override fun message(msg: String) {
           try {
               // A message with a hyphen updates the paying dialog with its first two parts, e.g.
               // "a-b-c" gives "a" and "b". A message without one ends the wait and shows as a
               // success toast.
               if (msg.contains("-")) {
                   msg.split("-").also {
                       payDialog.setMessage(it[0],it[1])
                   }
               }else{
                   payingLoading.dismiss()
                   ToastUtil.showSuccess(requireActivity(), msg)
               }
           }catch (e : Exception){
               e.printStackTrace()
           }

        }

    }

    override fun callback() {
        // Uses the fragment as lifecycle owner. A null settlement is skipped, so the figures shown
        // before stay on screen.
        settleViewModel.settleData.observe(this) {req->
            req?.let {
                mViewBinding.moneyTv.text =  Constants.format(it.amountReceived)
                mViewBinding.totalNumTv.text = getString(R.string.total_num_str2, it.goodsNum.toString())
                mViewBinding.totalAmountTv.text =  getString(R.string.price_str, Constants.format(it.allPrice))
                mViewBinding.disAmountTv.text =  getString(R.string.dis_amount_str, Constants.format(it.itemDisAmount))
                // Assigning paintFlags replaces every flag, which also clears anti-aliasing; the
                // line after turns it back on.
                mViewBinding.totalAmountTv.paintFlags= Paint.STRIKE_THRU_TEXT_FLAG //中划线
                mViewBinding.totalAmountTv.paint.isAntiAlias = true
                mViewBinding.disAmountTv.paintFlags= Paint.STRIKE_THRU_TEXT_FLAG //中划线
                mViewBinding.disAmountTv.paint.isAntiAlias = true
            }
        }
    }
}
