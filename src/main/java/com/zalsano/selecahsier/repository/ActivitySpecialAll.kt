/*
 * Gives a cart line the activity's fixed special price and marks the activity when that price
 * undercuts the member-or-retail price. It then derives an equivalent rate and totals the cheaper
 * unit price times the quantity.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.room.ActivitiesBean
import com.zalsano.general.utils.BigDecimalUtil

/**
 * @description : 指定活动特价Action
 */
class ActivitySpecialAll(private val goods: CartGoodsBean, private val activity: ActivitiesBean) :
    () -> Unit {
    override fun invoke() {
        // Throws if special is null or is not a number.
        goods.activityPrice = activity.special!!.toDouble()
        if ((goods.activityPrice ?: goods.retailPrice) < (goods.currVipPrice ?: goods.retailPrice)) {
            goods.originActivityId = activity.id
            goods.disType = 3
        }
        // The rate is activityPrice divided by retailPrice, with 4 passed to div; for example, 8
        // on a retail price of 10 gives 0.8.
        goods.activityDis = BigDecimalUtil.div(goods.activityPrice!!, goods.retailPrice, 4)
        goods.totalPrice = BigDecimalUtil.mul(
            Math.min(
                goods.currVipPrice ?: goods.retailPrice,
                goods.activityPrice ?: goods.retailPrice
            ), goods.goodsNum
        )
    }
}
