/*
 * Drives a WeChat face and scan payment screen by wrapping WxPayFace SDK calls and backend auth
 * requests. The expected flow is getRawData, whose signed raw data goes to getWxAuthInfo; that
 * picks an auth endpoint by the channel merchant number and publishes the result in
 * authInfoLiveData, which is what doFaceRecognize needs. Every SDK response passes through
 * isSuccessInfo, and failed responses never reach the caller's callback. giveUp and giveUpToCart
 * only raise event flags for the screen to observe.
 */
package com.zalsano.selecahsier.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.kunminx.architecture.ui.callback.UnPeekLiveData
import com.zalsano.general.base.BaseViewModel
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.RespWxAuthInfo
import com.zalsano.general.utils.Constants
import com.zalsano.general.utils.Logger
import com.zalsano.general.utils.ResultCallback
import com.zalsano.selecahsier.model.request.WxPayAuthReq
import com.zalsano.selecahsier.repository.FacePayRepository
import com.zalsano.selecahsier.repository.SettleRepository
import com.tencent.wxpayface.IWxPayfaceCallback
import com.tencent.wxpayface.WxPayFace

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PayViewModel : BaseViewModel() {

    /**
     * Set only when the auth request succeeds; failures go to the ResultCallback instead, so
     * observers never receive an error value here.
     */
    var authInfoLiveData = MutableLiveData<RespWxAuthInfo>()

    /**
     * Both flags are only ever set to true, by giveUp and giveUpToCart respectively.
     */
    val giveUpData = UnPeekLiveData<Boolean>()
    val giveUpPayData = UnPeekLiveData<Boolean>()

    /**
     * Built on first use with the IO dispatcher, so a screen that never pays creates no
     * repository.
     */
    private val facePayRepository: FacePayRepository by lazy {
        FacePayRepository(
            Dispatchers.IO
        )
    }

    private val settleRepository: SettleRepository by lazy {
        SettleRepository(
            Dispatchers.IO
        )
    }

    //开启音量播报：
    fun enableTts() {
        viewModelScope.launch {
            val map = HashMap<Any, Any>()
            //1:打开 0:关闭
            map["key_tts_switch"] = 1
            // The switch result is only logged, so callers cannot tell whether voice prompts were
            // actually enabled.
            WxPayFace.getInstance().ttsSwitch(map, object : IWxPayfaceCallback() {
                override fun response(info: MutableMap<Any, Any>?) {
                    Logger.d("response: $info")
                }
            })
        }
    }

    //获取签名报文，后续用于获取authinfo
    fun getRawData(callback: (Map<Any, Any>) -> Unit) {
        viewModelScope.launch {
            // Only exceptions thrown while starting the SDK call are caught here; failures
            // reported later in the response just skip the callback.
            try {
                WxPayFace.getInstance().getWxpayfaceRawdata(object : IWxPayfaceCallback() {
                    override fun response(info: MutableMap<Any, Any>) {
                        // The whole response map is handed on, so the caller must extract the raw
                        // data field itself.
                        if (isSuccessInfo(info)) {
                            callback.invoke(info)
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    //获取authinfo
    fun getWxAuthInfo(rawData: String, callback: ResultCallback) {
        viewModelScope.launch {

            val channelInfo = settleRepository.channelInfo()

            // Null or empty merchant number selects the legacy request with only device id and raw
            // data; any other value, for example a non-empty number, adds the merchant and store
            // codes read from mKv and uses getNewWxAuthInfo.
            val result = if (channelInfo.mchntNo == null || channelInfo.mchntNo == "") {

                val reqBody = WxPayAuthReq(Constants.deviceUniqueId, rawData)
                facePayRepository.getWxAuthInfo(reqBody)

            } else {
                val reqBody = WxPayAuthReq(
                    Constants.deviceUniqueId,
                    rawData,
                    channelInfo.mchntNo,
                    mKv.decodeString("MERCHANT_CODE"),
                    mKv.decodeString("STORE_CODE")
                )
                facePayRepository.getNewWxAuthInfo(reqBody)
            }

            when (result) {
                //获取成功
                is Result.Success -> {
                    // viewModelScope runs on the main dispatcher by default, so assigning value
                    // directly is allowed here.
                    authInfoLiveData.value = result.data
                }
                //错误
                is Result.Error -> {
                    // Code and message come from the error's exception; authInfoLiveData keeps its
                    // previous value.
                    callback.error(result.exception.code, result.exception.errMsg)
                }
            }
        }
    }

    fun doFaceRecognize(wxAuthInfo: RespWxAuthInfo, callback: (Map<Any, Any>) -> Unit) {

        viewModelScope.launch {
            val map: MutableMap<Any, Any> =
                HashMap<Any, Any>().apply {
                    this["appid"] = wxAuthInfo.appid
                    this["mch_id"] = wxAuthInfo.mch_id
                    this["authinfo"] = wxAuthInfo.authinfo
                    //刷脸支付
                    this["face_authtype"] = "FACEPAY"
                    // A missing storeId is sent as an empty string rather than omitted.
                    this["store_id"] = mKv.decodeString("storeId", "")
                    this["sub_mch_id"] = wxAuthInfo.sub_mch_id
                    //出示码类型
                    this["face_code_type"] = "1"
                }
            // Like getRawData, a failed response is dropped without notifying the caller.
            WxPayFace.getInstance().getWxpayfaceCode(map, object : IWxPayfaceCallback() {
                override fun response(info: MutableMap<Any, Any>) {
                    if (isSuccessInfo(info)) {
                        callback.invoke(info)
                    }
                }
            })
        }
    }


    //开启扫码，成功后回调code_msg
    fun openScanCode(callback: (String) -> Unit) {
        viewModelScope.launch {
            try {
                WxPayFace.getInstance().startCodeScanner(object : IWxPayfaceCallback() {
                    override fun response(info: MutableMap<Any, Any>) {
                        Logger.i("--------------" + info.toString())
                        if (isSuccessInfo(info)) {
                            // If the map has no code_msg, toString on null yields the text "null",
                            // which is passed on as the code.
                            callback.invoke(info["code_msg"].toString())
                        } else {
                            Logger.e("扫码支付打开失败: code: ${info["return_code"]}, errMsg: ${info["return_msg"]}")
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    //关闭扫一扫
    private fun stopCodeScanner() {
        WxPayFace.getInstance().stopCodeScanner()
    }


    //判断是否是微信接口调用成功
    private fun isSuccessInfo(info: MutableMap<Any, Any>?): Boolean {
        // A null response counts as failure.
        if (info == null) {
            Logger.e("微信返回为null")
            return false
        }
        val returnCode = info["return_code"]
        // The check uses equals, so only a value equal to the exact string SUCCESS passes; a
        // differently cased or non-string code fails.
        return if (returnCode != null && returnCode == "SUCCESS") {
            true
        } else {
            Logger.e("微信返回失败")
            false
        }
    }


    fun printer(goodsList: ArrayList<CartGoodsBean>) {
        viewModelScope.launch {}
    }


    fun giveUp() {
        giveUpData.value = true
    }

    fun giveUpToCart() {
        giveUpPayData.value = true
    }
}
