package com.zalsano.general.model.response

/** Order numbers the server holds after a sync. */
data class SyncOrdersBean(val orderList: List<String>? = null)
