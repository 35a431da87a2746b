/*
 * Order type ids; the only one defined is BUY, with id 10.
 */
package com.zalsano.general.enums

enum class OrderType(val id: Int) { BUY(10) }
