/*
 * Settlement order body: the constructor holds order identity and payments, and the body fields
 * hold the goods, totals, discounts, member and points data.
 */
package com.zalsano.general.model.request

import com.zalsano.general.model.response.MemberBean

/** The order being settled; saved as JSON in LocalOrderBean.orderDetail and sent by order sync. */
class SettleReq(
    var orderNo: String = "",
    var deviceNo: String? = null,
    var warehouseId: String? = null,
    var payOrderList: List<PayBean> = ArrayList(),
    var cashierId: String = ""
) {
    var createDttm: String? = null
    /**
     * Null until filled; holds the cart lines sent with the order.
     */
    var soBillOrderGoodsMaps: List<CartGoodsBean>? = null
    /**
     * An Int here, while each cart line's goodsNum is a Double.
     */
    var goodsNum: Int = 0
    var allPrice: Double = 0.0
    var itemDisAmount: Double = 0.0
    var amountReceived: Double = 0.0
    var realAmountReceived: Double = 0.0
    var allMoney: Double = 0.0
    var malingAmount: Double = 0.0
    /** Whole-order discount rate and bargained total. */
    var discountStr: Double? = null
    var bargaining: Double? = null
    var activity: Boolean = false
    var giving: Int = 0
    var discount: Int = 0
    var payType: Int? = null
    var sence: Int? = null
    var guideId: String? = null
    var mbMemberId: Int? = null
    var memberName: String? = null
    /**
     * Member points rule taken from MemberBean: cashOutRatio points worth price each.
     */
    var integral: MemberBean.MemberIntegral? = null
    var integralRatio: Double? = null
    var integralPrice: Double? = null
    var memberIntegral: Int = 0
    var openIntegral: Boolean = false
    var useIntegral: Int = 0
    var deductibleAmount: Double = 0.0
}
