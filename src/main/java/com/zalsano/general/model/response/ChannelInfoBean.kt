package com.zalsano.general.model.response

/** Pay channel: an empty [mchntNo] means the old channel. */
data class ChannelInfoBean(val mchntNo: String?, val serialNum: String?)
