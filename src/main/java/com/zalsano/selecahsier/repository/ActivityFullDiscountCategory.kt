/*
 * Adds the cart line's goods id to the caller's shared set, where repeats collapse; a null goodsId
 * throws.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.ActivitiesGoodsBean

/**
 * @description : 指定活动满折按分类添加活动商品ID
 */
class ActivityFullDiscountCategory(private val activityGoodsIds: MutableSet<Int>, private val goods: CartGoodsBean) :
    (ActivitiesGoodsBean) -> Unit {
    /**
     * The argument is unused; only goods.goodsId is recorded.
     */
    override fun invoke(it: ActivitiesGoodsBean) {
        activityGoodsIds.add(goods.goodsId!!)
    }
}
