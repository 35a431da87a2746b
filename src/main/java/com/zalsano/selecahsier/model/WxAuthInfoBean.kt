/*
 * Carries authorization info, its expiry, and app and merchant identifiers, all as required
 * strings.
 */
package com.zalsano.selecahsier.model

data class WxAuthInfoBean(
    val appid: String,
    val authinfo: String,
    val expires_in: String,
    val mch_id: String,
    val sub_appid: String,
    val sub_mch_id: String
)
