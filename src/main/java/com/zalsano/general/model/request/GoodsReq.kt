/*
 * Request body listing goods ids as strings; empty by default.
 */
package com.zalsano.general.model.request

data class GoodsReq(val goodsIdList: List<String> = emptyList())
