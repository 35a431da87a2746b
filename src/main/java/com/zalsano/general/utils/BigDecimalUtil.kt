/*
 * Runs add, subtract, multiply and divide on Doubles through BigDecimal and converts the result
 * back to Double.
 */
package com.zalsano.general.utils

import java.math.BigDecimal
import java.math.RoundingMode

/** Exact decimal arithmetic on Doubles; a given scale rounds HALF_UP, division defaults to 2 places. */
object BigDecimalUtil {

    /**
     * Starts from a and applies op with each operand in turn, so sub(10, 3, 2) is (10 - 3) - 2 =
     * 5. BigDecimal.valueOf uses the Double's shortest decimal text, so 0.1 + 0.2 gives 0.3.
     */
    private fun calc(a: Double, b: DoubleArray, scale: Int?, op: (BigDecimal, BigDecimal) -> BigDecimal): Double {
        val r = b.fold(BigDecimal.valueOf(a)) { acc, v -> op(acc, BigDecimal.valueOf(v)) }
        return (if (scale == null) r else r.setScale(scale, RoundingMode.HALF_UP)).toDouble()
    }

    fun add(a: Double, b: Double, scale: Int? = null) = calc(a, doubleArrayOf(b), scale, BigDecimal::add)
    /**
     * The overloads for three or more operands take no scale, so their result is never rounded.
     */
    fun add(a: Double, b: Double, c: Double, vararg more: Double) = calc(a, doubleArrayOf(b, c, *more), null, BigDecimal::add)

    fun sub(a: Double, b: Double, scale: Int? = null) = calc(a, doubleArrayOf(b), scale, BigDecimal::subtract)
    fun sub(a: Double, b: Double, c: Double, vararg more: Double) = calc(a, doubleArrayOf(b, c, *more), null, BigDecimal::subtract)

    fun mul(a: Double, b: Double, scale: Int? = null) = calc(a, doubleArrayOf(b), scale, BigDecimal::multiply)
    fun mul(a: Double, b: Double, c: Double, vararg more: Double) = calc(a, doubleArrayOf(b, c, *more), null, BigDecimal::multiply)

    /** a / b rounded HALF_UP to [scale] places; 0.0 when b is 0. */
    fun div(a: Double, b: Double, scale: Int = 2): Double =
        if (b == 0.0) 0.0 else BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).toDouble()
}
