package com.zalsano.general.room

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.zalsano.general.enums.GoodsStatus
import com.zalsano.general.enums.SpecType
import com.zalsano.general.model.response.SpecGoodsBean

/**
 * A goods of the store, as the server sends it and as the goods table keeps it. [goodsNo] is the
 * 5-digit number in scale barcodes; [goodsRestBarcode] the extra barcodes as "a,b,"; [specGoodsList]
 * the specs as JSON (when [specsStr] is set). [status] is a GoodsStatus id, [pricingMethod] a SpecType id.
 */
@Entity(tableName = "goods")
data class GoodsBean(
    @PrimaryKey var id: Int = 0,
    var goodsName: String? = null,
    var goodsNo: String? = null,
    var barCode: String? = null,
    var goodsRestBarcode: String? = null,
    var specsStr: String? = null,
    var specGoodsList: String? = null,
    var status: Int = GoodsStatus.NORMAL.id,
    var openSpecs: Boolean = false,
    var pricingMethod: Int = SpecType.NUM.id,
    var retailPrice: Double = 0.0,
    var vipPrice: Double? = null,
    var plusVipPrice: Double? = null,
    var openVipPrice: Boolean = false,
    var openPlusPrice: Boolean = false,
    var lowestPrice: Double? = null,
    var purchasePrice: Double? = null,
    var inventoryNum: Double? = null,
    var goodsImageUrl: String? = null,
    var goodsCategoryId: Int? = null,
    var bargaining: Int? = null,
    var unitName: String? = null,
    var storeId: String? = null,
    var merchantId: String? = null
) {
    @Ignore var asGoodsBarcodeList: List<Barcode>? = null
    @Ignore var asGoodsSpecsMapList: List<SpecGoodsBean>? = null

    data class Barcode(val code: String? = null)
}
