/*
 * Login screen: once READ_PHONE_STATE and MANAGE_EXTERNAL_STORAGE are both granted, it asks
 * LoginViewModel for the saved cashier, prefills the form from it and logs in automatically when a
 * password was saved. Input is checked locally before LoginViewModel.login is called. A value on
 * loginStatus then sets the JPush alias, stores isLogin and replaces this screen with
 * MainActivity. Focus gains on the three fields keep each field's layout selected state in step
 * with the focused field.
 */
package com.zalsano.selecahsier.activity

import android.content.Intent
import androidx.activity.viewModels
import cn.jpush.android.api.JPushInterface
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.jakewharton.rxbinding4.view.focusChanges
import com.zalsano.general.base.BaseActivity
import com.zalsano.general.utils.Constants
import com.zalsano.general.utils.ToastUtil
import com.zalsano.selecahsier.R
import com.zalsano.selecahsier.databinding.ActivityLoginBinding
import com.zalsano.selecahsier.viewmodel.LoginViewModel

class LoginActivity : BaseActivity<ActivityLoginBinding>() {

    private val loginViewModel by viewModels<LoginViewModel>()

    // Login type 10 requires a merchant number
    private var loginType: Int = 10

    /**
     * Nothing is loaded until permissions are granted, because getCashier is only reached from the
     * full-grant branch.
     */
    override fun init() {
        requestPermission()
    }

    private fun requestPermission() {
        XXPermissions
            .with(this)
            .permission("android.permission.READ_PHONE_STATE")
            .permission("android.permission.MANAGE_EXTERNAL_STORAGE").request(object : OnPermissionCallback {

                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    // A partial grant warns and asks again, until every permission is granted or one
                    // may no longer be asked for (asking again would then answer at once, forever).
                    if (!all) {
                        ToastUtil.showWarn(this@LoginActivity, resources.getString(R.string.authorization_tip))
                        if (!XXPermissions.isPermanentDenied(this@LoginActivity, "android.permission.READ_PHONE_STATE",
                                "android.permission.MANAGE_EXTERNAL_STORAGE")) requestPermission()
                    } else {
                        loginViewModel.getCashier()
                    }
                }

                // A denial only warns: no new request is made and getCashier is not called from
                // here.
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    ToastUtil.showWarn(this@LoginActivity, resources.getString(R.string.authorization_tip))
                }
            })
    }

    override fun addListener() {
        mViewBinding.merchantNoEt.focusChanges().subscribe {
            if (it) {
                changeSelect()
            }
        }

        mViewBinding.loginUserEt.focusChanges().subscribe {
            if (it) {
                changeSelect()
            }
        }

        mViewBinding.loginPwdEt.focusChanges().subscribe {
            if (it) {
                changeSelect()
            }
        }

        mViewBinding.loginBtn.setOnClickListener {
            login()
        }
    }

    /**
     * Recomputing all three from hasFocus also clears the layout of the field that just lost
     * focus.
     */
    private fun changeSelect() {
        mViewBinding.merchantNoLayout.isSelected = mViewBinding.merchantNoEt.hasFocus()
        mViewBinding.loginUserLayout.isSelected = mViewBinding.loginUserEt.hasFocus()
        mViewBinding.passwordLayout.isSelected = mViewBinding.loginPwdEt.hasFocus()
    }

    /**
     * Values are trimmed before checks and sending, so a password of only spaces counts as empty.
     * With every field empty, the incomplete-info warning shows, since name and password are
     * checked first.
     */
    private fun login() {
        val merchantNo = mViewBinding.merchantNoEt.text.toString().trim()
        val loginName = mViewBinding.loginUserEt.text.toString().trim()
        val password = mViewBinding.loginPwdEt.text.toString().trim()

        if (loginName.isEmpty() || password.isEmpty()) {
            ToastUtil.showWarn(this, resources.getString(R.string.incomplete_login_info))
            return
        }

        // loginType is never reassigned in this class, so an empty merchant number always blocks
        // login.
        if (loginType == 10 && merchantNo.isEmpty()) {
            ToastUtil.showWarn(this, resources.getString(R.string.merchant_no_tip))
            return
        }

        loginViewModel.login(loginName, password, merchantNo, callback = resultCallback)
    }

    override fun callback() {
        // Any emitted value leads to MainActivity; its content is not inspected.
        loginViewModel.loginStatus.observe(this) {
            enterMain()
        }

        loginViewModel.loggedCashier.observe(this) {cashier ->
            val merchantNo = mKv.decodeString("merchantNo", "")
            // The merchant number is read from mKv under merchantNo, defaulting to empty, not
            // taken from the cashier.
            mViewBinding.merchantNoEt.setText(merchantNo)

            cashier?.loginName?.let {
                mViewBinding.loginUserEt.setText(it)
                // Puts the cursor after the prefilled name, e.g. at 5 for a five-letter name.
                mViewBinding.loginUserEt.setSelection(it.length)
            }

            // Auto-login when a saved password exists
            val password = cashier?.password
            if (!password.isNullOrEmpty()) {
                mViewBinding.loginPwdEt.setText(password)
                // Auto-login goes through the same checks, so a saved password without a stored
                // merchant number stops at the merchant-number warning.
                login()
            }
        }
    }

    private fun enterMain() {
        JPushInterface.setAlias(this, 256, Constants.deviceUniqueId)
        mKv.encode("isLogin", true)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen, so going back from MainActivity does not return
        // here.
        finish()
    }

    override fun getViewBinding(): Class<ActivityLoginBinding> {
        return ActivityLoginBinding::class.java
    }
}
