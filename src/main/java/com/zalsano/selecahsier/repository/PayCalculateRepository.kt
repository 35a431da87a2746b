/*
 * Runs the cashier's member-price and promotion-price calculations on the injected dispatcher,
 * leaving the pricing itself to calculateMemberPrice and calculateActivePrice inherited from
 * PayCalculate. Both entry points apply member pricing first and promotion pricing second. The
 * promotion step receives the member category id. calPredictDisAmount takes its member role from
 * the cached mKv entry rather than from an argument.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.repository.PayCalculate
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * 支付台计算会员、营销价
 *
 * @param dispatcher CoroutineDispatcher 协程调度器
 */
class PayCalculateRepository(
    private val dispatcher: CoroutineDispatcher,
) : PayCalculate() {

    /**
     * 计算会员、营销价
     */
    override suspend fun calculatePrice(
        goodsList: List<CartGoodsBean>,
        member: MemberBean?,
    ) = withContext(dispatcher) {
        // 会员价
        member?.let {
            // Runs only when a member is given, and categoryVo must then be non-null or the !!
            // throws; with no member, only promotion pricing runs, with a null category id.
            calculateMemberPrice(goodsList, member.categoryVo!!)
        }
        // 营销价
        calculateActivePrice(goodsList, member?.memberCategoryId)
    }

    /**
     * 按缓存的会员角色计算预估优惠（会员价、营销价）
     */
    override suspend fun calPredictDisAmount(
        goodsList: List<CartGoodsBean>,
    ) {
        withContext(dispatcher) {
            val memberRole =
                mKv.decodeParcelable("memberRole", MemberBean.MemberDisGoodsBean::class.java)
            // If no role is cached under "memberRole", neither price is calculated.
            memberRole?.also {
                // 会员价
                calculateMemberPrice(goodsList, memberRole)
                // 营销价
                calculateActivePrice(goodsList, memberRole.id)
            }
        }
    }
}
