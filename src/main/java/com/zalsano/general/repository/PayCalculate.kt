/*
 * Pricing base for repositories: subclasses implement cart pricing, and two helpers delegate the
 * rest. calculateMemberPrice builds a MemberBean holding only the level rules, copying its
 * discount type and rate into the vip fields. calculateActivePrice builds a new CartRepository on
 * the IO dispatcher on each call.
 */
package com.zalsano.general.repository

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.MemberBean
import com.zalsano.selecahsier.repository.CartRepository
import com.zalsano.selecahsier.repository.caluMemberMoney
import kotlinx.coroutines.Dispatchers

/**
 * 会员价、营销价计算：规则在 CaluMemberMoney.kt 与 CartRepository.caluActive 中
 */
abstract class PayCalculate : BaseRepository() {

    /**
     * member is nullable, so implementations must also price without a member.
     */
    abstract suspend fun calculatePrice(goodsList: List<CartGoodsBean>, member: MemberBean?)

    abstract suspend fun calPredictDisAmount(goodsList: List<CartGoodsBean>)

    /**
     * 按会员等级的折扣规则计算会员价
     */
    suspend fun calculateMemberPrice(goodsList: List<CartGoodsBean>, categoryVo: MemberBean.MemberDisGoodsBean) =
        caluMemberMoney(
            goodsList.toMutableList(),
            MemberBean(categoryVo = categoryVo, vipDiscountType = categoryVo.discountType, vipDiscountRate = categoryVo.discountRate)
        )

    /**
     * 按有效活动计算营销价
     */
    suspend fun calculateActivePrice(goodsList: List<CartGoodsBean>, memberCategoryId: Int?) =
        CartRepository(Dispatchers.IO).caluActive(goodsList, memberCategoryId)
}
