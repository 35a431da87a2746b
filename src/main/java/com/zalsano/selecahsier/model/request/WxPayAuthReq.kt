/*
 * Request body for the WeChat authorization calls; only sn and rawData are required.
 */
package com.zalsano.selecahsier.model.request

data class WxPayAuthReq (
    var sn: String,
    var rawData: String,
    var dbyMchntNo: String?=null,
    var merchantCode: String?=null,
    var storeCode: String?=null
)
