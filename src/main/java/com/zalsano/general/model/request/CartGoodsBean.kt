package com.zalsano.general.model.request

/**
 * One cart line. Two lines are equal when they hold the same goods and spec (goodsId, specsId,
 * barCode), whatever their quantity, prices or selection.
 */
class CartGoodsBean(
    var goodsId: Int? = null,
    var goodsName: String? = null,
    var barCode: String? = null,
    var specsId: Int? = null,
    var specsStr: String? = null,
    var classifyId: Int? = null,
    var retailPrice: Double = 0.0,
    var vipAmount: Double? = null,
    var plusAmount: Double? = null,
    var openVipPrice: Boolean = false,
    var openPlusPrice: Boolean = false,
    var lowestPrice: Double = 0.0,
    var purchasePrice: Double? = null,
    var inventoryNum: Double? = null,
    var goodsImageUrl: String? = null,
    var unitName: String? = null,
    var bargaining: Int? = null,
    var isWidget: Boolean = false,
    var goodsNum: Double = 1.0,
    var giveNum: Double = 0.0,
    var isSelected: Boolean = false,
    var isDis: Boolean = false,
    /** 1 original price, 2 member price, 3 promotion. */
    var disType: Int = 1,
    var currVipPrice: Double? = null,
    var vipDiscount: Double? = null,
    /** Manual discount rate; 0.0 marks a gift. */
    var discount: Double? = null,
    var totalPrice: Double? = null,
    var payPrice: Double = 0.0,
    var allPrice: Double = 0.0,
    var wholeDisAmount: Double? = null,
    var discountMoney: Double = 0.0,
    var artificialDiscountMoney: Double = 0.0,
    var activityId: Int? = null,
    var originActivityId: Int? = null,
    var activityPrice: Double? = null,
    var activityDis: Double? = null,
    /** "activityId:value" of the full reduction/discount applied. */
    var fullActivePriceMap: String? = null,
    var specialFlag: Boolean = false
) {
    override fun equals(other: Any?) = other is CartGoodsBean &&
        goodsId == other.goodsId && specsId == other.specsId && barCode == other.barCode

    override fun hashCode() = listOf(goodsId, specsId, barCode).hashCode()
}
