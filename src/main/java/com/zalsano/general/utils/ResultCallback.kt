package com.zalsano.general.utils

/** Progress and outcome of a request, as the screens show it. */
interface ResultCallback {
    fun before()
    fun after()
    fun error(code: Int, errMsg: String, confirm: Boolean = false)
    fun message(msg: String) {}
}
