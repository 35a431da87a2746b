package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean

/**
 * @description :指定活动满减按总价升序排序
 */
class ActivityFullReductionTotalPriceComparator<T> : Comparator<T> {
    /**
     * Elements must be CartGoodsBean or the cast throws. A null total sorts first.
     */
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as CartGoodsBean).totalPrice, (o2 as CartGoodsBean).totalPrice)
}
