package com.zalsano.general.utils

object RegexUtil {
    /** Pattern for a string of exactly [n] digits. */
    fun pureNum(n: UInt): String = "^\\d{$n}$"
}
