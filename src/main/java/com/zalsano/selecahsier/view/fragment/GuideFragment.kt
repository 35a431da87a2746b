/*
 * Entry screen that sets the activity-scoped MainViewModel to status 2, either at once for
 * non-members or after a member login yields data. A burst of more than 8 clicks on logoutBtn sets
 * status 4. Both view models come from activityViewModels, so other fragments of the same activity
 * share their state.
 */
package com.zalsano.selecahsier.view.fragment

import androidx.fragment.app.activityViewModels
import com.jakewharton.rxbinding4.view.clicks
import com.zalsano.general.base.BaseFragment
import com.zalsano.general.utils.SoundUtil
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.FragmentGuideBinding
import com.zalsano.selecahsier.view.dialog.MemberLoginDialog
import com.zalsano.selecahsier.viewmodel.MainViewModel
import com.zalsano.selecahsier.viewmodel.MemberViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class GuideFragment : BaseFragment<FragmentGuideBinding>() {

    private val memberViewModel: MemberViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()

    override fun init() {
        // Logs the member out whenever this fragment initialises.
        memberViewModel.logout()
    }

    override fun addListener() {
        mViewBinding.nonMemberBtn.setOnClickListener {
            SoundUtil(requireActivity()).tipPlay(R.raw.scan_goods_tip)
            mainViewModel.setFragmentStatus(2)
        }
        mViewBinding.memberBtn.setOnClickListener {
            MemberLoginDialog().show(childFragmentManager, "会员登录")
        }
        val logoutBtn = mViewBinding.logoutBtn
        // share lets both buffer and its debounce boundary use a single upstream click
        // subscription.
        val share = logoutBtn.clicks().share()
        // Count clicks per burst (600 ms pause); more than 8 switches to status 4
        share.buffer(share.debounce(600, TimeUnit.MILLISECONDS))
            .map { it.size }
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                // For example, nine clicks each less than 600 ms apart form one buffer of size 9
                // and trigger status 4; eight clicks do nothing.
                if (it > 8) {
                    mainViewModel.setFragmentStatus(4)
                }
            }
    }

    override fun callback() {
        // Observing with viewLifecycleOwner stops delivery once the fragment's view is destroyed.
        memberViewModel.loginMemberData.observe(viewLifecycleOwner) { data ->
            if (data != null) {
                // Only non-null login data moves to status 2 and plays the tip sound.
                mainViewModel.setFragmentStatus(2)
                SoundUtil(requireActivity()).tipPlay(R.raw.scan_goods_tip)
            }
        }
    }

    override fun getViewBinding(): Class<FragmentGuideBinding> {
        return FragmentGuideBinding::class.java
    }
}
