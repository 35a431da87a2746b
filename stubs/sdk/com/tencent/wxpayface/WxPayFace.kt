// Stand-in for the face-pay device SDK (not served here): answers each call SUCCESS with values computed from its input.
package com.tencent.wxpayface

import android.content.Context
import android.os.Build
import android.util.Base64
import java.security.SecureRandom

class WxPayFace private constructor() {
    private var counter = 0L
    private val random = SecureRandom()

    fun initWxpayface(context: Context, callback: IWxPayfaceCallback) =
        answer(callback, "return_msg" to "init ${context.packageName}")

    fun releaseWxpayface(context: Context) = Unit

    fun ttsSwitch(params: Map<Any, Any>, callback: IWxPayfaceCallback) =
        answer(callback, "key_tts_switch" to (params["key_tts_switch"] ?: 0))

    /** Raw data: Base64 of device, nonce and time. */
    fun getWxpayfaceRawdata(callback: IWxPayfaceCallback) {
        val raw = "${Build.MODEL}|${random.nextLong().toULong().toString(16)}|${System.currentTimeMillis()}"
        answer(callback, "rawdata" to Base64.encodeToString(raw.toByteArray(), Base64.NO_WRAP))
    }

    /** Face code: an 18-digit WeChat payment code from the auth info, appid and a counter. */
    fun getWxpayfaceCode(params: Map<Any, Any>, callback: IWxPayfaceCallback) {
        val seed = "${params["authinfo"]}|${params["appid"]}"
        answer(
            callback, "face_code" to code(seed),
            "openid" to "o" + Integer.toHexString(seed.hashCode()) + Integer.toHexString("${params["mch_id"]}".hashCode())
        )
    }

    fun startCodeScanner(callback: IWxPayfaceCallback) =
        answer(callback, "code_msg" to code("${Build.MODEL}|${System.nanoTime()}"))

    fun stopCodeScanner() = Unit

    /** "13" + 16 digits taken from [seed] and the call counter. */
    private fun code(seed: String): String {
        val n = ((seed.hashCode().toLong() and 0xffffffffL) * 1_000_003L + ++counter) % 10_000_000_000_000_000L
        return "13" + n.toString().padStart(16, '0')
    }

    private fun answer(callback: IWxPayfaceCallback, vararg values: Pair<String, Any>) {
        val info = HashMap<Any, Any>()
        info["return_code"] = "SUCCESS"
        info["return_msg"] = "SUCCESS"
        values.forEach { info[it.first] = it.second }
        callback.response(info)
    }

    companion object {
        private val instance = WxPayFace()

        @JvmStatic
        fun getInstance() = instance
    }
}
