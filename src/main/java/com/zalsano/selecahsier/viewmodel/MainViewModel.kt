/*
 * Runs background jobs for the main screen in viewModelScope: a repeating heartbeat, a download
 * whose successful data is saved, and an order sync. It also holds the current fragment status and
 * wipes key-value storage on logout.
 */
package com.zalsano.selecahsier.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zalsano.general.base.BaseViewModel
import com.zalsano.general.model.Result
import com.zalsano.selecahsier.repository.MainRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel : BaseViewModel() {
    private val mainRepository: MainRepository by lazy { MainRepository(Dispatchers.IO) }
    var fragmentStatus: MutableLiveData<Int> = MutableLiveData()

    fun heartDetect() {
        viewModelScope.launch {
            // This loops until viewModelScope is cancelled, and each call starts another loop. The
            // delay is 3*60*1000 = 180000 ms.
            while (true) {
                mainRepository.heartDetect()
                delay(3 * 60 * 1000)
            }
        }
    }

    fun downloadActive() {
        viewModelScope.launch {
            val r = mainRepository.downloadActive()
            // Only a Success result's data is saved.
            if (r is Result.Success) {
                mainRepository.saveActivite(r.data)
            } else if (r is Result.Error) {
            }
        }
    }

    fun setFragmentStatus(status: Int) {
        fragmentStatus.value = status
    }

    fun syncOrder() {
        viewModelScope.launch {
            mainRepository.syncOrder()
        }
    }

    fun logout() {
        // This clears every key in mKv, including the LOGIN_ORIGINAL_PWD stored at login.
        mKv.clear()
    }
}
