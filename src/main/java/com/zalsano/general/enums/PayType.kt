package com.zalsano.general.enums

/** Pay type with the name printed on the receipt. */
enum class PayType(val id: Int, val payName: String) {
    DIAN_PAY(10, "扫码支付");

    companion object {
        fun getName(id: Int): String = entries.find { it.id == id }?.payName ?: ""
    }
}
