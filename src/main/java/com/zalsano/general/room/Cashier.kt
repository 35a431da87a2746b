package com.zalsano.general.room

/** The logged-in cashier with their store; ids are strings. */
data class Cashier(
    var id: String? = null,
    var name: String? = null,
    var code: String? = null,
    var loginName: String? = null,
    var password: String? = null,
    var merchantId: String? = null,
    var merchantNo: String? = null,
    var merchantName: String? = null,
    var merchantCode: String? = null,
    var storeId: String? = null,
    var storeName: String? = null,
    var storeCode: String? = null,
    var warehouseId: String? = null,
    var relateType: String? = null,
    var userCode: String? = null,
    var mchntNo: String? = null,
    var pwdInactiveDate: String? = null,
    var jurisdictionPrivilege: String? = null
)
