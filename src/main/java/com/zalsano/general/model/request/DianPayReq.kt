package com.zalsano.general.model.request

/** Old-channel code pay; [amount] in cents, [payMethod] WECHAT or ALIPAY. */
data class DianPayReq(
    val amount: String = "",
    val authCode: String = "",
    val extOrderNo: String = "",
    val payMethod: String = "",
    val serialNum: String? = null
)
