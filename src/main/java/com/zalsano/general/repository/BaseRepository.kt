/*
 * Gives repositories the default MMKV store and the Room database.
 */
package com.zalsano.general.repository

import com.tencent.mmkv.MMKV
import com.zalsano.general.room.DBHelper

open class BaseRepository {
    val mKv: MMKV = MMKV.defaultMMKV()
    val db get() = DBHelper.getDB()
}
