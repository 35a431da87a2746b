/*
 * Saves receipt settings to mKv and loads them back into receiptData for observers.
 */
package com.zalsano.selecahsier.viewmodel

import androidx.lifecycle.MutableLiveData
import com.zalsano.general.base.BaseViewModel
import com.zalsano.general.model.ReceiptBean

class SettingViewModel : BaseViewModel() {
    val systemConfig: MutableLiveData<ArrayList<Any>> = MutableLiveData<ArrayList<Any>>()

    val receiptData: MutableLiveData<ReceiptBean> = MutableLiveData<ReceiptBean>()

    fun saveReceipt(receipt: ReceiptBean) {
        // Stored under the same "receipt" key that getReceipt reads.
        mKv.encode("receipt", receipt)
    }

    fun getReceipt() {
        receiptData.value = mKv.decodeParcelable("receipt", ReceiptBean::class.java)
    }
}
