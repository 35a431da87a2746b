package com.zalsano.general.enums

/** GoodsBean.status. */
enum class GoodsStatus(val id: Int) { NORMAL(10), HALT_SALES(20), OUT(30) }
