/*
 * Sums a cart into three values: the item count, the discount amount and the amount actually
 * payable. Each line's stored totalPrice is treated as final, so the pricing steps must run first.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.Result
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.utils.BigDecimalUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 计算金额
 * 返回总共多少数量 优惠金额 实际金额
 */
suspend fun calculationMoney(goodsList: MutableList<CartGoodsBean>): Result.Success<Triple<Int, Double, Double>> {
    return withContext(Dispatchers.Default) {
        var totalGoodsCount = 0.0
        var totalOff = 0.0//实际金额
        var originPrice = 0.0//原价
        goodsList.forEach {
            originPrice = BigDecimalUtil.add(originPrice, BigDecimalUtil.mul(it.retailPrice, it.goodsNum))
            // An isWidget line counts once whatever its goodsNum; other lines add goodsNum, and
            // the sum is truncated by toInt at the end.
            if (it.isWidget) {
                totalGoodsCount = BigDecimalUtil.add(totalGoodsCount, 1.0)
            } else {
                totalGoodsCount = BigDecimalUtil.add(totalGoodsCount, it.goodsNum)
            }
            totalOff = BigDecimalUtil.add(totalOff, it.totalPrice ?: 0.0)
        }
        // Discount is original minus payable: 3 units at retail 10 with totalPrice 24 give (3,
        // 6.0, 24.0). A null totalPrice counts as 0.
        Result.Success(Triple(totalGoodsCount.toInt(),BigDecimalUtil.sub(originPrice,totalOff),totalOff))
    }
}
