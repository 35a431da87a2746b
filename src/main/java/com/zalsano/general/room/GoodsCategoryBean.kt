/*
 * An id and name pair; it has no @Entity, so Room stores nothing for it.
 */
package com.zalsano.general.room

data class GoodsCategoryBean(val id: Int = 0, val name: String? = null)
