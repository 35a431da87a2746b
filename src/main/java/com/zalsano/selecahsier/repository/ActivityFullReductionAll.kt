/*
 * Adds the cart line's goods id to the caller's shared set, where repeats collapse; a null goodsId
 * throws.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean

/**
 * @description : 指定活动满减活动商品ID
 */
class ActivityFullReductionAll(
    private val activityGoodsIds: MutableSet<Int>,
    private val goods: CartGoodsBean
) : () -> Unit {
    override fun invoke() {
        activityGoodsIds.add(goods.goodsId!!)
    }
}
