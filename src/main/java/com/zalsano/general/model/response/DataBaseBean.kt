package com.zalsano.general.model.response

/** A page of records. */
data class DataBaseBean<T>(val records: MutableList<T> = mutableListOf(), val total: Int = 0)
