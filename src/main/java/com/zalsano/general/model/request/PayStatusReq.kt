package com.zalsano.general.model.request

/** Pay status or order query; [mchntNo] is the new channel's merchant number. */
data class PayStatusReq(val orderNo: String = "", val orderId: String? = null, val mchntNo: String? = null)
