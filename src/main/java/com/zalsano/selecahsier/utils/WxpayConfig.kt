/*
 * Holds the string names of WeChat Pay parameters and result fields as compile-time constants, so
 * every caller reads and writes the same keys.
 */
package com.zalsano.selecahsier.utils

object WxpayConfig {

    const val RAW_DATA = "rawdata"
    const val PAY_RESULT = "payresult"


    /**
     * 微信支付参数key
     */
    const val APP_ID = "appid"
    const val MCH_ID = "mch_id"
    const val STORE_ID = "store_id"
    const val STORE_NAME = "store_name"
    const val AUTH_CODE = "auth_code"
    const val ASK_FACE_PERMIT = "ask_face_permit"
    const val FACE_AUTHTYPE = "face_authtype"
    const val FACE_CODE = "face_code"
    const val FACE_CODE_TYPE = "face_code_type"

    const val DEVICE_ID = "device_id"
    const val NONCE_STR = "nonce_str"
    const val OUT_TRADE_NO = "out_trade_no"
    const val RETURN_CODE = "return_code"
    const val RETURN_MSG = "return_msg"
    /**
     * Unlike the other constants, this is a value rather than a key: the content of return_code
     * that means success.
     */
    const val RETURN_SUCCESS = "SUCCESS"
    const val CODE_MSG = "code_msg"

    const val AUTH_MODE = "auth_mode"
    const val NICKNAME = "nickname"
    const val OPENID = "openid"
    const val SUB_MCH_ID = "sub_mch_id"
    const val TELEPHONE = "telephone"               //手机号码
    /**
     * The key text is "now", not the constant's name.
     */
    const val CURRENT_TIME = "now"                  //当前时间
    const val AUTH_INFO = "authinfo"                //商户信息
    const val TOTAL_FEE = "total_fee"
}
