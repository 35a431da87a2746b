/*
 * Member answer with its level's pricing rules; only the level rules can be parcelled, and their
 * nested GoodsId lists are flattened to plain ids for that.
 */
package com.zalsano.general.model.response

import android.os.Parcel
import android.os.Parcelable

/** A member with the pricing rules of their level ([categoryVo]). */
data class MemberBean(
    val id: Int? = null,
    val name: String? = null,
    val phone: String? = null,
    val memberCategoryId: Int? = null,
    val memberCategoryName: String? = null,
    val categoryVo: MemberDisGoodsBean? = null,
    var vipDiscountType: Int? = null,
    var vipDiscountRate: Double? = null,
    val plusStatus: Int? = null,
    val plusDiscountType: Int? = null,
    val plusDiscountRate: Double? = null,
    val memberIntegral: MemberIntegral? = null,
    val usableIntegral: Int = 0
) {
    /** Points rule: [cashOutRatio] points worth [price] each. */
    data class MemberIntegral(val cashOutRatio: Double? = null, val price: Double? = null)

    /**
     * Wraps one goods id as it arrives in the participation lists.
     */
    data class GoodsId(val id: Int = 0)

    /**
     * Member level pricing: [participationType] 10 all goods (minus [noCategoryIds]/[notJoiningGoods]),
     * 20 by category, 30 by goods ([participateGoods]); [discountType] is a MemberDisType id.
     */
    class MemberDisGoodsBean(
        val id: Int = 0,
        val discountType: Int? = null,
        val discountRate: Double? = null,
        val participationType: Int? = null,
        val categoryIds: List<Int?>? = null,
        val noCategoryIds: List<Int?>? = null,
        val participationGoodsList: List<GoodsId>? = null,
        val noParticipationGoodsList: List<GoodsId>? = null,
        var participateGoods: MutableList<Int>? = null,
        var notJoiningGoods: MutableList<Int>? = null
    ) : Parcelable {
        /**
         * Writes ten values in a fixed order, with the two GoodsId lists as bare Int ids;
         * createFromParcel reads them back by index, so the order and count must match there.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = listOf(
            id, discountType, discountRate, participationType, categoryIds, noCategoryIds,
            participationGoodsList?.map { it.id }, noParticipationGoodsList?.map { it.id }, participateGoods, notJoiningGoods
        ).forEach { dest.writeValue(it) }

        override fun describeContents() = 0

        /**
         * The unchecked casts rely on the read order; a mismatched write would fail here with a
         * ClassCastException.
         */
        @Suppress("UNCHECKED_CAST")
        companion object CREATOR : Parcelable.Creator<MemberDisGoodsBean> {
            override fun createFromParcel(source: Parcel): MemberDisGoodsBean {
                // Reads exactly ten values with this class's loader; a null written by writeValue
                // reads back as null.
                val v = List(10) { source.readValue(MemberDisGoodsBean::class.java.classLoader) }
                // Rebuilds the GoodsId lists from the ids, e.g. a written [3, 7] becomes
                // [GoodsId(3), GoodsId(7)]; v[0] is cast to a non-null Int to match the non-null
                // id.
                return MemberDisGoodsBean(
                    v[0] as Int, v[1] as Int?, v[2] as Double?, v[3] as Int?, v[4] as List<Int?>?, v[5] as List<Int?>?,
                    (v[6] as List<Int>?)?.map { GoodsId(it) }, (v[7] as List<Int>?)?.map { GoodsId(it) },
                    v[8] as MutableList<Int>?, v[9] as MutableList<Int>?
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<MemberDisGoodsBean>(size)
        }
    }
}
