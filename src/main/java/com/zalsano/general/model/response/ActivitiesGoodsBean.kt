package com.zalsano.general.model.response

import com.squareup.moshi.JsonClass

/**
 * A category (by id) or goods (by barcode) named by an activity, with its special price or rate.
 * [retaleName] is never null, so in the saved JSON `"retaleId":"…"` is always followed by a comma.
 */
@JsonClass(generateAdapter = true)
data class ActivitiesGoodsBean(
    val retaleId: String? = null,
    val retaleName: String = "",
    val special: Double? = null
)
