package com.zalsano.general.enums

/** MemberBean.plusStatus. */
enum class PlusStatus(val id: Int) { OPENED(10) }
