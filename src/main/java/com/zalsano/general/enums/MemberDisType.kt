package com.zalsano.general.enums

/** How a member level prices goods: by discount rate, by member price, or not at all. */
enum class MemberDisType(val id: Int) { USE_MEMBER_DIS(10), USE_MEMBER_PRICE(20), NO_DIS(30) }
