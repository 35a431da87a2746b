/*
 * Applies the discount rate from the matched ActivitiesGoodsBean to one cart line. The line is
 * tagged with this activity's id only when that rate beats member-or-retail pricing.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.ActivitiesGoodsBean
import com.zalsano.general.room.ActivitiesBean
import com.zalsano.general.utils.BigDecimalUtil

/**
 * @description : 指定活动分类折扣Action
 */
class ActivityDiscountCategory(
    private val goods: CartGoodsBean, private val activity: ActivitiesBean
) : (ActivitiesGoodsBean) -> Unit {
    override fun invoke(activeGoods: ActivitiesGoodsBean) {
        goods.activityDis = activeGoods.special!!
        goods.activityPrice = BigDecimalUtil.mul(goods.retailPrice, activeGoods.special!!)
        val disPrice = BigDecimalUtil.mul(goods.retailPrice, goods.goodsNum, goods.activityDis ?: 1.0)
        val noDisPrice = BigDecimalUtil.mul(goods.currVipPrice?:goods.retailPrice, goods.goodsNum)
        // Example: retail 10, rate 0.8, 2 units, member price 9 gives 16 < 18, so disType becomes
        // 3 and totalPrice becomes 16.
        if (disPrice < noDisPrice) {
            goods.originActivityId = activity.id
            goods.disType = 3
        }
        goods.totalPrice = Math.min(BigDecimalUtil.mul(goods.currVipPrice?:goods.retailPrice, goods.goodsNum),
            BigDecimalUtil.mul(goods.retailPrice, goods.goodsNum, goods.activityDis ?: 1.0))
    }
}
