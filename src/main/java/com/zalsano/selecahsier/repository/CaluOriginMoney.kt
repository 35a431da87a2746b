package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.utils.BigDecimalUtil

class CaluOriginMoney(
    private val goodsList: List<CartGoodsBean>
) {
    /**
     * 按原价重新计算商品总价，并清除优惠与活动信息
     */
    operator fun invoke(): List<Unit> =
        goodsList.map {
            // Total is retailPrice × goodsNum × discount, so gifted units are free, and a null
            // discount counts as 1.0. For example, 10 × 2 × 0.9 = 18.
            it.totalPrice = BigDecimalUtil.mul(
                it.retailPrice,
                it.goodsNum,
                it.discount ?: 1.0
            )
            it.disType = 1
            it.originActivityId = null
            it.activityId = null
            it.activityPrice = null
            it.fullActivePriceMap = null
            it.currVipPrice = null
        }
}
