package com.zalsano.general.enums

/** Pay scene: payment code scanned or face pay. */
enum class PaySence(val id: Int) {
    BARCODE(10), FACE(20)
}
