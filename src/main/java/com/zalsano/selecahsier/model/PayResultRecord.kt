/*
 * Holds one sale's payment result: totals, discount, cart lines, payment type and optional member
 * details.
 */
package com.zalsano.selecahsier.model

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.utils.Constants

/**
 * Each construction that omits orderNo gets a fresh number from Constants.geneOrderNo("BS"), and
 * amounts start at 0.00.
 */
data class PayResultRecord(
    val orderNo: String=Constants.geneOrderNo("BS"),
    var allPrice: Double=0.00,
    var amountReceived: Double=0.00,
    var itemDisAmount: Double=0.00,
    var soBillOrderGoodsMaps: List<CartGoodsBean>?=null,
    var payType: Int?=null,
    var mbMemberId: Int?=null,
    var memberName:String?=null,
    var memberType:String?=null,
    var goodsNum:Int?=null
)
