/*
 * Order sync body: the settled orders, which may include nulls, and sn.
 */
package com.zalsano.general.model.request

data class SyncOrderReq(val orders: List<SettleReq?> = emptyList(), val sn: String? = null)
