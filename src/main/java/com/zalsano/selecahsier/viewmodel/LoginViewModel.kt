/*
 * Builds a login request from the entered credentials, sends it through LoginRepository, and
 * reports progress to the caller's ResultCallback, with success also flagged in loginStatus.
 * getCashier separately loads the cashier record into loggedCashier. Both repositories are created
 * lazily with Dispatchers.IO, and work runs in viewModelScope, so it is cancelled when the
 * ViewModel is cleared.
 */
package com.zalsano.selecahsier.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zalsano.general.base.BaseViewModel
import com.zalsano.general.model.Result
import com.zalsano.general.room.Cashier
import com.zalsano.general.utils.Constants
import com.zalsano.general.utils.ResultCallback
import com.zalsano.selecahsier.repository.LoginRepository
import com.zalsano.selecahsier.repository.UserRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginViewModel : BaseViewModel() {
    val loggedCashier = MutableLiveData<Cashier?>()
    val loginStatus = MutableLiveData<Boolean?>()

    private val loginRepository: LoginRepository by lazy {
        LoginRepository(Dispatchers.IO)
    }
    private val userRepository: UserRepository by lazy {
        UserRepository(Dispatchers.IO)
    }

    fun login(
        username: String,
        pwd: String,
        merchantNo: String? = null,
        loginType: Int = 10,
        callback: ResultCallback
    ) {
        viewModelScope.launch {
            val body = HashMap<String, Any>()
            body["username"] = username
            // The password is hashed before it is sent, but the raw value is kept locally after a
            // successful login.
            body["password"] = Constants.md5(pwd)
            body["sn"] = Constants.deviceUniqueId
            // merchantNo is sent only for loginType 10, which is the default, and null becomes an
            // empty string.
            if (loginType == 10)
                body["merchantNo"] = merchantNo ?: ""

            // On success, after() runs before loginStatus becomes true. On error, only error()
            // runs.
            callback.before()
            when (val r = loginRepository.login(body)) {
                is Result.Success -> {
                    mKv.encode("LOGIN_ORIGINAL_PWD", pwd)
                    callback.after()
                    loginStatus.value = true
                }
                is Result.Error -> callback.error(r.exception.code, r.exception.errMsg)
            }
        }
    }

    fun getCashier() {
        viewModelScope.launch {
            val cashier = userRepository.getCashierInfo()
            loggedCashier.value = cashier
        }
    }
}
