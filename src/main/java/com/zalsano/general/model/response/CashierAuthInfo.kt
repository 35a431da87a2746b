package com.zalsano.general.model.response

import com.squareup.moshi.JsonClass

/** A function permission of the cashier. */
@JsonClass(generateAdapter = true)
data class CashierAuthInfo(val code: String? = null, val name: String? = null)
