package com.zalsano.general.model.response

/** Every server answer: code 200 is success. */
data class ReqsBaseBean<T>(val code: Int, val msg: String, val errorMsg: String?, val data: T)
