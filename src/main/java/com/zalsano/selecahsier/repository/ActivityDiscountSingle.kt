/*
 * Applies a per-item rate from the matched ActivitiesGoodsBean to one cart line. When that rate
 * beats member-or-retail pricing, the line is marked with this activity's id and disType 3, and
 * the lower subtotal is kept as its total.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.ActivitiesGoodsBean
import com.zalsano.general.room.ActivitiesBean
import com.zalsano.general.utils.BigDecimalUtil

/**
 * @description : 指定活动单品折最低价Action
 */
class ActivityDiscountSingle(
    private val goods: CartGoodsBean, private val activity: ActivitiesBean
) : (ActivitiesGoodsBean) -> Unit {
    override fun invoke(activeGoods: ActivitiesGoodsBean) {
        goods.activityDis = activeGoods.special!!
        goods.activityPrice = BigDecimalUtil.mul(goods.retailPrice, activeGoods.special!!)
        val disPrice = BigDecimalUtil.mul(goods.retailPrice, goods.goodsNum, goods.activityDis ?: 1.0)
        val noDisPrice = BigDecimalUtil.mul(goods.currVipPrice?:goods.retailPrice, goods.goodsNum)
        if (disPrice < noDisPrice) {
            goods.originActivityId = activity.id
            goods.disType = 3
        }
        // Reuses the two subtotals above, so the total agrees with the comparison that set
        // disType.
        goods.totalPrice = Math.min(noDisPrice, disPrice)
    }
}
