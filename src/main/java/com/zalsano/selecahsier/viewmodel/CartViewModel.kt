/*
 * Keeps a cashier's cart as a mutable list of CartGoodsBean, adds or merges goods, changes
 * quantities, and re-emits the whole list through cartData after each change. Pricing runs in two
 * stages. calTotal resets each item's activity and member fields, has PayCalculateRepository price
 * the list for the member, and publishes the list to calEndCartData. calculationMoney then sums
 * count, discount and payable amount into calculationEndResult and the mTotal fields. refund
 * checks an authorization code through CartRepository and reports through a ResultCallback and
 * authResult.
 */
package com.zalsano.selecahsier.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalsano.general.base.BaseViewModel
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.CartGoodsBean
import com.zalsano.general.model.response.MemberBean
import com.zalsano.general.utils.BigDecimalUtil
import com.zalsano.general.utils.ResultCallback
import com.zalsano.selecahsier.repository.CartRepository
import com.zalsano.selecahsier.repository.PayCalculateRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CartViewModel : BaseViewModel() {
    //订单商品列表
    val cartData: MutableSharedFlow<List<CartGoodsBean>> = MutableSharedFlow()

    //购物车商品列表
    var mCartList: MutableList<CartGoodsBean> = mutableListOf()
    /**
     * Both stay null until calculationMoney has run once; they then hold the payable amount and
     * the item count truncated to Int.
     */
    var mTotalPrice: Double? = null
    var mTotalNum: Int? = null

    //当前计算过的商品列表
    val calEndCartData = MutableLiveData<List<CartGoodsBean>>()

    //updateUI发送的数据
    val calculationEndResult = MutableStateFlow(Triple(0, 0.0, 0.0))

    //验证授权码是否可退款
    var authResult: MutableLiveData<Boolean> = MutableLiveData()

    //会员信息
    private var currentMember: MemberBean? = null
    /**
     * Built on first use and handed Dispatchers.IO.
     */
    private val calculateRepository by lazy { PayCalculateRepository(Dispatchers.IO) }
    private val cartRepository by lazy { CartRepository(Dispatchers.IO) }

    //将商品添加到购物车
    fun addGoodsToCart(goods: CartGoodsBean) {
        viewModelScope.launch {
            // map is used only for its side effect: clearing every selection so that only the
            // added or merged item ends up selected.
            mCartList.map {
                it.isSelected = false
            }
            goods.isSelected = true
            when {
                goods.isWidget -> {
                    // Merging needs the "goodsMerge" setting (default true) and a match through
                    // contains/indexOf, which use CartGoodsBean equality. For isWidget items the
                    // incoming quantity is added, so 0.5 on the line plus 0.25 gives 0.75.
                    if (mKv.decodeBool(
                            "goodsMerge",
                            true
                        ) && mCartList.contains(goods)
                    ) {
                        val index = mCartList.indexOf(goods)
                        mCartList[index].isSelected = true
                        mCartList[index].goodsNum =
                            BigDecimalUtil.add(goods.goodsNum, mCartList[index].goodsNum)
                    } else {
                        // New lines go to index 0, so the latest item comes first.
                        mCartList.add(0, goods)
                    }
                }

                else -> {
                    if (mKv.decodeBool(
                            "goodsMerge",
                            true
                        ) && mCartList.contains(goods)
                    ) {
                        val index = mCartList.indexOf(goods)
                        mCartList[index].isSelected = true
                        // Non-widget goods add one per scan, and a new line always starts at 1.0
                        // whatever goodsNum it came with.
                        mCartList[index].goodsNum += 1
                    } else {
                        goods.goodsNum = 1.0
                        mCartList.add(0, goods)
                    }
                }
            }

            // Emits the same list instance that later calls keep mutating.
            cartData.emit(mCartList)
        }
    }

    fun calTotal(member: MemberBean?) {
        viewModelScope.launch {
            currentMember = member
            // Resets activity and member pricing before the repository recalculates. With
            // retailPrice 10.0, goodsNum 2, giveNum 1 (free) and discount 0.9, totalPrice is 18.0.
            // A null discount counts as 1.0.
            mCartList.asSequence().forEach { goods ->
                goods.totalPrice = BigDecimalUtil.mul(
                    goods.retailPrice,
                    goods.goodsNum, goods.discount ?: 1.0
                )
                goods.disType = 1
                goods.originActivityId = null
                goods.activityId = null
                goods.activityPrice = null
                goods.fullActivePriceMap = null
                goods.currVipPrice = null
            }
            calculateRepository.calculatePrice(mCartList, member)
            calEndCartData.value = mCartList
            // calculationMoney launches its own coroutine, so calculationEndResult updates after
            // calEndCartData has been set.
            calculationMoney(mCartList)
        }
    }

    fun plus(goods: CartGoodsBean) {
        viewModelScope.launch {
            goods.goodsNum += 1
            cartData.emit(mCartList)
        }
    }

    fun reduce(goods: CartGoodsBean) {
        viewModelScope.launch {
            goods.goodsNum -= 1
            // Rebuilding the list drops every line at or below zero. A quantity of 1.0 becomes 0.0
            // and is removed, and a widget line at 0.5 becomes -0.5 and is removed too. mCartList
            // then points to a new list, so holders of the old one see no change.
            mCartList =
                mCartList.filter { item -> item.goodsNum > 0 }.toMutableList()
            cartData.emit(mCartList)
        }
    }

    fun remove(goods: CartGoodsBean) {
        viewModelScope.launch {
            try {
                // Removal works by zeroing the quantity and filtering, so any other line already
                // at zero or below also disappears.
                goods.goodsNum = 0.0
                mCartList =
                    mCartList.filter { item -> item.goodsNum > 0 }.toMutableList()
                cartData.emit(mCartList)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun removeAll() {
        viewModelScope.launch {
            mCartList = mutableListOf()
            cartData.emit(mCartList)
        }
    }

    private fun calculationMoney(goodsList: List<CartGoodsBean>) {
        viewModelScope.launch {
            //总金额（未优惠
            var total = 0.0
            //商品总数量
            var totalNum = 0.0
            //总应付金额（优惠后
            var totalMoney = 0.0

            // Example: retailPrice 10.0, goodsNum 2, giveNum 1, totalPrice 18.0 gives total 20.0,
            // totalNum 3 and totalMoney 18.0. A null totalPrice counts as 0.
            goodsList.asSequence().forEach { goods ->
                total = BigDecimalUtil.add(
                    total,
                    BigDecimalUtil.mul(goods.retailPrice, goods.goodsNum)
                )
                totalNum = when {
                    // A widget line counts as one item, whatever its goodsNum.
                    goods.isWidget -> BigDecimalUtil.add(totalNum, 1.0)
                    else -> BigDecimalUtil.add(totalNum, goods.goodsNum, goods.giveNum)
                }
                totalMoney = BigDecimalUtil.add(totalMoney, goods.totalPrice ?: 0.0)
            }

            // The Triple holds the item count, the discount (total minus payable, here 2.0) and
            // the payable amount.
            mTotalPrice = totalMoney
            // toInt truncates, so 2.5 becomes 2.
            mTotalNum = totalNum.toInt()
            //发送数据
            calculationEndResult.emit(
                Triple(
                    totalNum.toInt(),
                    BigDecimalUtil.sub(total, totalMoney),
                    totalMoney
                )
            )
        }
    }

    fun refund(authPwd: String? = null, callback: ResultCallback) {
        viewModelScope.launch {
            callback.before()
            // With a null authPwd, before() is called but no after() or error follows.
            if (authPwd != null) {
                cartRepository.verifyRefundCode(authPwd).let {
                    if (it is Result.Success) {
                        // A false result is reported as error 1006. authResult is set to true only
                        // after after() has been called.
                        if (it.data) {
                            callback.after()
                            authResult.value = true
                        } else callback.error(1006, "授权码错误", true)
                    } else if (it is Result.Error) {
                        callback.error(it.exception.code, it.exception.errMsg, true)
                    }
                }
            }
        }

    }
}
