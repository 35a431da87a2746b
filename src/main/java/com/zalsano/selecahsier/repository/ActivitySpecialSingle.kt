/*
 * Applies one single-goods special-price activity to a cart line, using the same rules as the
 * category variant.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.ActivitiesGoodsBean
import com.zalsano.general.room.ActivitiesBean
import com.zalsano.general.utils.BigDecimalUtil
import kotlin.math.min

/**
 * 特价活动按单品关联商品
 */
class ActivitySpecialSingle(
    private val goods:CartGoodsBean,
    private val activity: ActivitiesBean,
) : (ActivitiesGoodsBean) -> Unit {
    override fun invoke(activeGoods: ActivitiesGoodsBean) {
        goods.activityPrice = activeGoods.special
        //计算比计算会员的价格还要变动和一样的话则不执行
        if ((goods.activityPrice ?: goods.retailPrice) < (goods.currVipPrice ?: goods.retailPrice)) {
            // On a tie, or when the special price is higher, this branch is skipped, so the line
            // keeps the disType 2 that caluMemberMoney may have set.
            goods.originActivityId = activity.id
            goods.disType = 3
        }
        //计算优惠率
        goods.activityDis =
            BigDecimalUtil.div(activeGoods.special ?: goods.retailPrice, goods.retailPrice, 4)
        // A null special price falls back to retail, so the ratio becomes 1 and the total uses the
        // member price.
        goods.totalPrice = BigDecimalUtil.mul(
            min(goods.currVipPrice ?: goods.retailPrice,
                goods.activityPrice ?: goods.retailPrice),
            goods.goodsNum
        )
    }
}
