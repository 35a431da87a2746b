package com.zalsano.general.enums

/** Pay scene: payment code scanned or face pay. Readable as `id` and as `getId()`. */
enum class PaySence(private val value: Int) {
    BARCODE(10), FACE(20);

    @get:JvmName("id")
    val id: Int get() = value

    fun getId(): Int = value
}
