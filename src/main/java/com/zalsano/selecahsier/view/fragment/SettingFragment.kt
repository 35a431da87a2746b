/*
 * Shows the device ID and a fixed version label, and saves the receipt paper spec as soon as the
 * radio choice changes. The back button and the logout dialog act through the activity-scoped
 * MainViewModel, which is shared with the host activity. The settings ViewModel belongs to this
 * fragment alone.
 */
package com.zalsano.selecahsier.view.fragment

import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.lxj.xpopup.XPopup
import com.zalsano.general.base.BaseFragment
import com.zalsano.general.model.ReceiptBean
import com.zalsano.general.utils.Constants
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.FragmentSettingBinding
import com.zalsano.selecahsier.viewmodel.MainViewModel
import com.zalsano.selecahsier.viewmodel.SettingViewModel

class SettingFragment : BaseFragment<FragmentSettingBinding>() {


    /**
     * Being activity-scoped, status changes made here reach the host activity and any sibling
     * fragment observing this ViewModel.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    private val settingViewModel: SettingViewModel by viewModels()
    override fun getViewBinding() = FragmentSettingBinding::class.java

    override fun init() {
        mViewBinding.deviceSn.setText(Constants.deviceUniqueId)
        mViewBinding.softVersionTv.setText("1.0.3")
    }

    override fun callback() = Unit

    override fun addListener() {
        mViewBinding.backBtn.setOnClickListener {
            mainViewModel.setFragmentStatus(1)
        }
        // 58mm paper is spec 0, any other choice is spec 1
        mViewBinding.receiptSpecRg.setOnCheckedChangeListener{_,i->
            val receiptBean = if (i==R.id.width58Rb) ReceiptBean(1,0) else ReceiptBean(1,1)
            // Saves on every checked change with no confirm step, and both branches pass 1 as the
            // first argument.
            settingViewModel.saveReceipt(receiptBean)
        }
        mViewBinding.logoutBtn.setOnClickListener {
            XPopup.Builder(requireContext())
                .maxWidth(400)
                .asConfirm("退出","是否确定退出"){
                    // Logout runs only after the user confirms, and before finish() so the
                    // activity is still alive when it is called.
                    mainViewModel.logout()
                    requireActivity().finish()
                }.show()
        }
    }



}
