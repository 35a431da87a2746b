package com.zalsano.general.model.request

/** One payment booked on an order. */
data class PayBean(
    val orderType: Int = 0,
    val payType: Int? = null,
    val amount: Double = 0.0,
    val outTradeNo: String? = null,
    val memberId: Int? = null
)
