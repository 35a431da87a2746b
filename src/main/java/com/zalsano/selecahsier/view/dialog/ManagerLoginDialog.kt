/*
 * Shows a dialog that asks for a manager's authorization code before a refund is carried out. The
 * right button sends a non-empty code to CartViewModel.refund. An observer on authResult runs the
 * constructor's resultCallBack and then dismisses the dialog once the result is true, while a
 * false result leaves the dialog open for another try.
 */
package com.zalsano.selecahsier.view.dialog

import androidx.fragment.app.viewModels
import com.zalsano.general.base.BaseDialogFragment
import com.zalsano.general.utils.ToastUtil
import com.zalsano.general.weidget.ButtonGroup
import com.zalsano.selecahsier.databinding.DialogManagerLoginBinding
import com.zalsano.selecahsier.viewmodel.CartViewModel

class ManagerLoginDialog(val resultCallBack: () -> Unit) :
    BaseDialogFragment<DialogManagerLoginBinding>() {
    override fun getViewBinding() = DialogManagerLoginBinding::class.java
    override fun width() = 500

    /**
     * viewModels scopes this CartViewModel to the dialog fragment itself, so authResult comes from
     * an instance that no other screen shares.
     */
    private val cartViewModel by viewModels<CartViewModel>()

    override fun init() {

    }

    override fun addListener() {
        mViewBinding.closeBtn.setOnClickListener { dismiss() }
        mViewBinding.buttonGroup.setOnGroupListener(object : ButtonGroup.OnClickGroupListener {
            override fun leftClick() {
                dismiss()
            }

            override fun rightClick() {
                val pwd = mViewBinding.managerPwdEt.text.toString()
                // An empty code never reaches refund and only raises a warning toast.
                if (pwd.isNotEmpty()) {
                    cartViewModel.refund(pwd , resultCallback)
                } else {
                    activity?.let { ToastUtil.showWarn(it, "请输入授权码") }
                }
            }
        })
    }

    override fun callback() {
        cartViewModel.authResult.observe(this) { result ->
            if (result) {
                resultCallBack()
                dismiss()
            }
        }
    }
}
