/*
 * Looks up a member by an account entered on an on-screen keypad and logs that member in. Key
 * presses replace the account field's text, and keypad item 0 sends the trimmed account to
 * memberQuery. The observer on memberQueryData then logs in a found member and closes the dialog,
 * or shows an error toast on null. activityViewModels makes MemberViewModel shared with the host
 * activity, so the login outlives this dialog.
 */
package com.zalsano.selecahsier.view.dialog

import androidx.fragment.app.activityViewModels
import com.zalsano.general.base.BaseDialogFragment
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.utils.ToastUtil
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.DialogMemberLoginBinding
import com.zalsano.selecahsier.viewmodel.MemberViewModel

/**
 * 会员登录弹框
 * */
class MemberLoginDialog : BaseDialogFragment<DialogMemberLoginBinding>() {
    override fun getViewBinding() = DialogMemberLoginBinding::class.java
    override fun width(): Int = 700

    private val memberViewModel by activityViewModels<MemberViewModel>()

    override fun init() {

    }

    override fun addListener() {
        // Stops the system soft keyboard from opening on focus, so the field is filled from
        // keyBoardView.
        mViewBinding.memberAccountEt.showSoftInputOnFocus = false
        mViewBinding.closeBtn.setOnClickListener { dismiss() }
        mViewBinding.keyBoardView.setClickListener({ key ->
            mViewBinding.memberAccountEt.setText(key)
            // Moves the cursor to the end of the new text; for key "123" it lands at index 3.
            mViewBinding.memberAccountEt.setSelection(key.length)
        }, { item ->
            if (item == 0) {
                mViewBinding.memberAccountEt.text.toString().trim().also {
                    if (it.isNotEmpty()) {
                        memberViewModel.memberQuery(it , resultCallback)
                    } else {
                        activity?.let { ToastUtil.showWarn(it, getString(R.string.enter_vip_tip)) }
                    }
                }
            }
        })
    }

    override fun callback() {
        memberViewModel.memberQueryData.observe(this){
            setMemberInfo(it)
        }
    }

    private fun setMemberInfo(member: MemberBean?) {
        mViewBinding.apply {
            if (member != null) {
                memberViewModel.memberLogin(member)
                dismiss()
            } else {
                activity?.let { ToastUtil.showError(it, getString(R.string.no_member_found)) }
            }
        }
    }
}
