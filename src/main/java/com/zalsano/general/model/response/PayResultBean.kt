package com.zalsano.general.model.response

/** New-channel pay answer (sent as a JSON string). */
data class PayResultBean(
    val result_code: String? = null,
    val trans_stat: String? = null,
    val mchnt_order_no: String? = null,
    val order_id: String? = null
)
