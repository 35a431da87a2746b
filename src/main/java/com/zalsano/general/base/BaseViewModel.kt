/*
 * Gives view models the default MMKV store and the Room database from DBHelper.
 */
package com.zalsano.general.base

import androidx.lifecycle.ViewModel
import com.tencent.mmkv.MMKV
import com.zalsano.general.room.DBHelper

abstract class BaseViewModel : ViewModel() {
    val mKv: MMKV = MMKV.defaultMMKV()
    val db get() = DBHelper.getDB()
}
