package com.zalsano.general.model.response

import com.squareup.moshi.JsonClass

/** One spec of a goods; kept as JSON in GoodsBean.specGoodsList. */
@JsonClass(generateAdapter = true)
data class SpecGoodsBean(
    val goodsId: Int? = null,
    val specsId: Int? = null,
    val specsBarCode: String? = null,
    val specsNameList: String? = null,
    val retailPrice: Double = 0.0,
    val vipPrice: Double = 0.0,
    val plusVipPrice: Double? = null,
    val lowestPrice: Double = 0.0,
    val inventoryNum: Double? = null,
    val specsImageUrl: String? = null
)
