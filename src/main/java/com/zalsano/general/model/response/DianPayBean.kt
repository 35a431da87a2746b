package com.zalsano.general.model.response

/** Code pay answer; paid when result_code "000000" and result_msg (or trans_stat) "SUCCESS". */
data class DianPayBean(
    val result_code: String? = null,
    val result_msg: String = "",
    val trans_stat: String? = null,
    val reserved_mchnt_order_no: String? = null
)
