/*
 * Shows the result of a settled payment, calls print() on entry and returns to another screen
 * after a countdown. Summary rows are filled from payResultData. The print button calls print()
 * again. The no-print button, the countdown reaching zero and any payResult emission each call
 * setFragmentStatus(1). Both view models are activity-scoped, so they share state with other
 * fragments of the same activity.
 */
package com.zalsano.selecahsier.view.fragment

import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.zalsano.general.base.BaseFragment
import com.zalsano.general.utils.Constants
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.FragmentPayResultBinding
import com.zalsano.selecahsier.viewmodel.MainViewModel
import com.zalsano.selecahsier.viewmodel.SettleViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PayResultFragment: BaseFragment<FragmentPayResultBinding>() {

    private val settleViewModel by activityViewModels<SettleViewModel>()
    private val mainViewModel by activityViewModels<MainViewModel>()

    private var countdownTime = 0

    override fun init() {
        // Reset on every init. Trace: the label shows 4, 3, 2, 1, then 0, and the fragment status
        // is set after about five seconds.
        countdownTime = 5
        settleViewModel.print()
        countdown()
    }

    private fun countdown() {
        // Each step launches the next one only after its delay, so steps run one at a time. The
        // chain stops when the lifecycle scope is cancelled.
        lifecycleScope.launch {
            countdownTime--
            mViewBinding.backBtn.text = getString(R.string.finish_str, countdownTime.toString())
            delay(1000)
            if (countdownTime <= 0) {
                mainViewModel.setFragmentStatus(1)
            } else {
                countdown()
            }
        }
    }

    override fun addListener() {

        mViewBinding.noPrintBtn.setOnClickListener {
            mainViewModel.setFragmentStatus(1)
        }

        mViewBinding.printBtn.setOnClickListener {
            settleViewModel.print()
        }
    }

    override fun callback() {
        settleViewModel.payResultData.observeSticky(this) {
            // Null results leave the rows unchanged.
            it ?: return@observeSticky
            with(mViewBinding) {
                // The member row is shown only for a result with a member id.
                if (it.mbMemberId != null) {
                    memberItem.visibility = View.VISIBLE
                    memberItem.content = it.memberName
                } else {
                    memberItem.visibility = View.GONE
                }

                totalAmountItem.content = getString(R.string.price_str, Constants.format(it.allPrice))
                disAmountItem.content = getString(R.string.price_str, Constants.format(it.itemDisAmount))
                paymentAmountItem.title = "已付 (共${it.goodsNum}件):"
                paymentAmountItem.content = getString(R.string.price_str, Constants.format(it.amountReceived))
            }
        }

        // Any emitted value leaves this screen, whatever it holds.
        settleViewModel.payResult.observe(this) {
            mainViewModel.setFragmentStatus(1)
        }

    }

    override fun getViewBinding() = FragmentPayResultBinding::class.java
}
