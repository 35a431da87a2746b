package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean

/**
 * @description :指定活动满减按总价升序排序
 */
class ActivityFullReductionTotalPriceComparator : Comparator<CartGoodsBean> {
    /**
     * A null total sorts first.
     */
    override fun compare(o1: CartGoodsBean, o2: CartGoodsBean): Int =
        compareValues(o1.totalPrice, o2.totalPrice)
}
