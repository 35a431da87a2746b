package com.zalsano.general.model.request

/** New-channel code pay; [payType] "10" WeChat, "20" Alipay, [orderAmount] in yuan. */
data class DianPayNewReq(
    val authCode: String = "",
    val channelNo: String = "",
    val orderNo: String = "",
    val orderAmount: Double = 0.0,
    val payType: String = "",
    val deviceNo: String? = null,
    val terminalNo: String? = null,
    val deviceName: String? = null,
    val orgInfo: String? = null,
    val storeName: String? = null,
    val merchantCode: String? = null,
    val storeCode: String? = null,
    val paymentTime: String? = null,
    val relateCode: String? = null
)
