package com.zalsano.general.model.response

/** Face pay auth info. */
data class RespWxAuthInfo(
    val appid: String = "",
    val mch_id: String = "",
    val sub_mch_id: String = "",
    val authinfo: String = ""
)
