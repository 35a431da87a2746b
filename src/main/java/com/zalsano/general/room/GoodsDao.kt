/*
 * Looks up goods by barcode, spec barcode or scale number, each within one store and merchant, and
 * saves goods and spec rows.
 */
package com.zalsano.general.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GoodsDao {
    /** Goods whose barcode or one of whose extra barcodes is [key]. */
    @Query(
        "SELECT * FROM goods WHERE (barCode = :key OR (',' || goodsRestBarcode) LIKE '%,' || :key || ',%')" +
            " AND storeId = :storeId AND merchantId = :merchantId"
    )
    /**
     * The comma prefix makes whole-code matching work: with goodsRestBarcode "a,b," the text
     * ",a,b," matches key "b" but not "a,". A null storeId or merchantId never equals a column in
     * SQL, so the list comes back empty.
     */
    fun getGoodsByKey(key: String, storeId: String?, merchantId: String?): List<GoodsBean>

    /** The goods having a spec with barcode [key]. */
    @Query(
        "SELECT * FROM goods WHERE specGoodsList LIKE '%\"specsBarCode\":\"' || :key || '\"%'" +
            " AND storeId = :storeId AND merchantId = :merchantId LIMIT 1"
    )
    /**
     * Matches the raw JSON text, so specGoodsList must hold the compact pair "specsBarCode":"key";
     * with several hits and no ORDER BY, which row comes back is not fixed.
     */
    fun getSpecGoodsByKey(key: String, storeId: String?, merchantId: String?): GoodsBean?

    /** The goods with scale number [goodsNo]. */
    @Query("SELECT * FROM goods WHERE goodsNo = :goodsNo AND storeId = :storeId AND merchantId = :merchantId LIMIT 1")
    fun queryGoodsByGoodsNo(goodsNo: String, storeId: String?, merchantId: String?): GoodsBean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveGoods(list: List<GoodsBean>)

    /**
     * Writes to the spec table; REPLACE overwrites a row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveSpec(list: List<SpecBean>)

    @Query("DELETE FROM goods")
    fun removeAllGoods()

    @Query("DELETE FROM goods WHERE id = :id")
    fun deleteGoodsById(id: Int)
}
