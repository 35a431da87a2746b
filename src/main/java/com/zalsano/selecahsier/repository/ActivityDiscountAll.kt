/*
 * Applies one activity-wide discount rate, parsed from the activity's special string, to a single
 * cart line. It sets the line's total to the cheaper of the discounted and member-or-retail
 * subtotals.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.room.ActivitiesBean
import com.zalsano.general.utils.BigDecimalUtil

/**
 * @description : 活动折扣Action，折扣值取自活动的special字符串
 */
class ActivityDiscountAll(private val goods: CartGoodsBean, private val activity: ActivitiesBean) :
    () -> Unit {
    override fun invoke() {
        // Throws if special is null or is not a number.
        goods.activityDis = activity.special!!.toDouble()
        goods.activityPrice = BigDecimalUtil.mul(goods.retailPrice, activity.special!!.toDouble())
        val disPrice = BigDecimalUtil.mul(goods.retailPrice, goods.goodsNum, goods.activityDis ?: 1.0)
        val noDisPrice = BigDecimalUtil.mul(goods.currVipPrice ?: goods.retailPrice, goods.goodsNum)
        // Strict less-than: on a tie, disType and originActivityId keep their earlier values, but
        // totalPrice is still set.
        if (disPrice < noDisPrice) {
            goods.originActivityId = activity.id
            goods.disType = 3
        }
        goods.totalPrice =  Math.min(BigDecimalUtil.mul(goods.currVipPrice ?: goods.retailPrice, goods.goodsNum),
            BigDecimalUtil.mul(goods.retailPrice, goods.goodsNum, goods.activityDis ?: 1.0))
    }
}
