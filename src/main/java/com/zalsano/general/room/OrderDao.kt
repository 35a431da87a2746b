/*
 * Stores local orders, lists the unsynced ones of a merchant and store, and deletes an order by
 * its orderNo key.
 */
package com.zalsano.general.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OrderDao {
    /**
     * Saving the same orderNo again overwrites the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(order: LocalOrderBean)

    @Query("SELECT * FROM local_order WHERE isSync = 0 AND merchantId = :merchantId AND storeId = :storeId")
    fun queryNoSyncOrder(merchantId: String?, storeId: String?): List<LocalOrderBean>

    @Delete
    fun delete(order: LocalOrderBean)
}
