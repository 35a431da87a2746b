/*
 * Login answer: the cashier, a key, extra info and the cashier's function permissions.
 */
package com.zalsano.general.model.response

import com.zalsano.general.room.Cashier

data class LoginBean(
    val user: Cashier = Cashier(),
    val key: String? = null,
    val extInfo: ExtInfo? = null,
    val jurisdictionPrivilege: List<CashierAuthInfo>? = null
) {
    data class ExtInfo(val retailDefaultImpl: String? = null)
}
