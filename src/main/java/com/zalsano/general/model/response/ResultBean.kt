package com.zalsano.general.model.response

/** New-channel pay status: SUCCESS, USERPAYING or a failure state. */
data class ResultBean(val trans_stat: String? = null)
