/*
 * Sets member pricing on each cart line in place. The member category's participation type decides
 * whether a line qualifies. For a qualifying line, the plus or regular settings choose a discount
 * rate, a fixed member price or no discount. Every line's total then becomes the member price, or
 * retail if none is set, times quantity. The special-price classes compare against currVipPrice,
 * so their outcome depends on this step having filled it in.
 */
package com.zalsano.selecahsier.repository

import com.zalsano.general.enums.MemberDisType
import com.zalsano.general.enums.PlusStatus
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.utils.BigDecimalUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 计算会员价
 */
suspend fun caluMemberMoney(goodsList: MutableList<CartGoodsBean>, member: MemberBean) {
    withContext(Dispatchers.Default) {
        // The map result is not kept; each CartGoodsBean is changed in place.
        goodsList.map {
            // A null or unknown participation type leaves isDis as it already was.
            when (member.categoryVo?.participationType) {
                //全部折扣
                10 -> {
                    // Type 10 qualifies every line first, then excluded categories and goods turn
                    // it off again.
                    it.isDis = true
                    if (!member.categoryVo?.noCategoryIds.isNullOrEmpty()) {
                        if (it.classifyId in member.categoryVo!!.noCategoryIds!!) {
                            it.isDis = false
                        }
                    }
                    if (!member.categoryVo?.noParticipationGoodsList.isNullOrEmpty()) {
                        if (it.goodsId in member.categoryVo!!.notJoiningGoods!!) {
                            it.isDis = false
                        }
                    }

                }
                //按分类
                20 -> {
                    // Types 20 and 30 only ever set isDis to true, so a line outside the listed
                    // categories or goods keeps its earlier flag.
                    if (!member.categoryVo?.categoryIds.isNullOrEmpty()) {
                        if (it.classifyId in member.categoryVo!!.categoryIds!!) {
                            it.isDis = true
                        }
                    }
                    if (!member.categoryVo?.noParticipationGoodsList.isNullOrEmpty()) {
                        if (it.goodsId in member.categoryVo!!.notJoiningGoods!!) {
                            it.isDis = false
                        }
                    }
                }
                //按商品
                30 -> {
                    if (!member.categoryVo?.participateGoods.isNullOrEmpty()) {
                        if (it.goodsId in member.categoryVo!!.participateGoods!!) {
                            it.isDis = true
                        }
                    }
                }
            }
            // Lines that do not qualify keep their existing disType and currVipPrice.
            if (it.isDis) {
                it.disType = 2
                // An opened plus membership uses the plus settings; otherwise the regular vip
                // settings apply.
                if (member.plusStatus == PlusStatus.OPENED.id) {//检查是否开通plus
                    when (member.plusDiscountType) {
                        MemberDisType.USE_MEMBER_DIS.id -> {//使用会员折扣
                            // The rate scales retail: rate 0.9 on retail 20 gives 18. A missing
                            // rate becomes 1.0, which leaves the price unchanged.
                            it.vipDiscount = member.plusDiscountRate ?: 1.0
                            it.currVipPrice =
                                BigDecimalUtil.mul(it.retailPrice, it.vipDiscount!!)
                        }
                        MemberDisType.USE_MEMBER_PRICE.id -> {//使用会员价格
                            it.vipDiscount = null
                            // The fallback chain is plus price, then vip amount, then retail. For
                            // example, plusAmount null and vipAmount 15 gives 15.
                            it.currVipPrice = if (it.openPlusPrice) {
                                it.plusAmount ?: it.vipAmount ?: it.retailPrice
                            } else if (it.openVipPrice) it.vipAmount ?: it.retailPrice
                            else it.retailPrice
                        }
                        // NO_DIS leaves vipDiscount untouched and charges retail.
                        MemberDisType.NO_DIS.id -> {//无折扣
                            it.currVipPrice = it.retailPrice
                        }
                    }
                } else {
                    when (member.vipDiscountType) {
                        MemberDisType.USE_MEMBER_DIS.id -> {//使用会员折扣
                            it.vipDiscount = member.vipDiscountRate ?: 1.0
                            it.currVipPrice =
                                BigDecimalUtil.mul(it.retailPrice, it.vipDiscount!!)
                        }
                        MemberDisType.USE_MEMBER_PRICE.id -> {//使用会员价格
                            it.vipDiscount = null
                            // Regular members have no plus price, so only vipAmount or retail can
                            // apply here.
                            it.currVipPrice = if (it.openVipPrice) it.vipAmount ?: it.retailPrice
                            else it.retailPrice
                        }
                        MemberDisType.NO_DIS.id -> {//无折扣
                            it.currVipPrice = it.retailPrice
                        }
                    }

                }
            }
            // The price is multiplied by the sold quantity only; given units are free: 9 × 2 = 18.
            it.totalPrice = BigDecimalUtil.mul(it.currVipPrice ?: it.retailPrice,
                it.goodsNum)


        }
    }
}
