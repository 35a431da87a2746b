package com.zalsano.general.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A local order: [orderDetail] is the SettleReq as JSON. */
@Entity(tableName = "local_order")
data class LocalOrderBean(
    @PrimaryKey val orderNo: String,
    val orderDetail: String,
    val merchantId: String?,
    val storeId: String?,
    val isSync: Boolean,
    val payFinish: Boolean,
    val createTime: Long
)
