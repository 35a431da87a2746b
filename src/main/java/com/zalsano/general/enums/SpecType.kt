package com.zalsano.general.enums

/** GoodsBean.pricingMethod: by piece or by weight. */
enum class SpecType(val id: Int) { NUM(10), WIDGET(20) }
