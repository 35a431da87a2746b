package com.zalsano.general.model.response

/** A payment record found for an order. */
data class PayStatusBean(val outTradeNo: String? = null)
