/*
 * Rebuilds the logged-in cashier from values saved in the default key-value store, as an interface
 * default method that implementing classes inherit.
 */
package com.zalsano.general.contro

import com.tencent.mmkv.MMKV
import com.zalsano.general.room.Cashier

interface UserContro {
    /**
     * The cashier saved at the last login, with the original password saved as
     * "LOGIN_ORIGINAL_PWD"; null when none was saved.
     */
    fun currentCashier(mKv: MMKV): Cashier? {
        val loginName = mKv.decodeString("login_account")
        val id = mKv.decodeString("cashierId")
        // Both the login account and the cashier id must be non-empty; every other field may come
        // back null when its key was never written.
        if (loginName.isNullOrEmpty() || id.isNullOrEmpty()) return null
        // Field names differ from the keys: for example userCode reads RELATE_CODE, mchntNo reads
        // channelNo and pwdInactiveDate reads merchantValidPeriod.
        return Cashier(
            id = id,
            name = mKv.decodeString("cashier_name"),
            code = mKv.decodeString("cashier_code"),
            loginName = loginName,
            password = mKv.decodeString("LOGIN_ORIGINAL_PWD"),
            merchantId = mKv.decodeString("merchantId"),
            merchantNo = mKv.decodeString("merchantNo"),
            merchantName = mKv.decodeString("merchantName"),
            merchantCode = mKv.decodeString("MERCHANT_CODE"),
            storeId = mKv.decodeString("storeId"),
            storeName = mKv.decodeString("store_name"),
            storeCode = mKv.decodeString("STORE_CODE"),
            warehouseId = mKv.decodeString("warehouseId"),
            relateType = mKv.decodeString("relateType"),
            userCode = mKv.decodeString("RELATE_CODE"),
            mchntNo = mKv.decodeString("channelNo"),
            pwdInactiveDate = mKv.decodeString("merchantValidPeriod")
        )
    }
}
