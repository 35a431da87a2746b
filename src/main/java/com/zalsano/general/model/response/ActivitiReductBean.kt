package com.zalsano.general.model.response

import com.squareup.moshi.JsonClass

/** One tier of a full reduction/discount: from [maxNum] (amount or count) take [subtractNum] off (or as rate). */
@JsonClass(generateAdapter = true)
data class ActivitiReductBean(val maxNum: Double = 0.0, val subtractNum: Double = 0.0)
