// Stand-in for the app framework's runtime (io.dcloud.uts), which no registry serves: JS number
// semantics for Kotlin's Number. Whole operands give whole results while they stay exact; division
// is never integer division (30 / 120 is 0.25).
package io.dcloud.uts

import kotlin.math.abs
import kotlin.math.floor

private const val MAX_SAFE_INTEGER = 9007199254740991.0

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

private inline fun arithmetic(left: Number, right: Number, whole: (Long, Long) -> Long, real: (Double, Double) -> Double): Number {
	val result = real(left.toDouble(), right.toDouble())
	if (!left.isWhole() || !right.isWhole() || abs(result) > MAX_SAFE_INTEGER) {
		return result
	}
	val exact = whole(left.toLong(), right.toLong())
	return if (exact in Int.MIN_VALUE..Int.MAX_VALUE) exact.toInt() else exact
}

operator fun Number.plus(other: Number): Number = arithmetic(this, other, { a, b -> a + b }, { a, b -> a + b })

operator fun Number.minus(other: Number): Number = arithmetic(this, other, { a, b -> a - b }, { a, b -> a - b })

operator fun Number.times(other: Number): Number = arithmetic(this, other, { a, b -> a * b }, { a, b -> a * b })

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(left: Number, right: Number): Boolean = left.toDouble() == right.toDouble()

fun Number.toString(radix: Number): String {
	val value = toDouble()
	if (value == floor(value) && abs(value) <= MAX_SAFE_INTEGER) {
		return java.lang.Long.toString(value.toLong(), radix.toInt())
	}
	// Here a fraction ignores the radix and prints Kotlin's Double text. JS differs:
	// (0.5).toString(2) is "0.1", and 1e21 prints as "1e+21", not "1.0E21".
	return value.toString()
}

object Math {
	/** Halves round up, as in JS: 2.5 gives 3, -2.5 gives -2. */
	fun round(value: Number): Number = floor(value.toDouble() + 0.5)

	fun min(left: Number, right: Number): Number = if (left.toDouble().isNaN() || right.toDouble().isNaN()) Double.NaN else if (left <= right) left else right

	fun max(left: Number, right: Number): Number = if (left.toDouble().isNaN() || right.toDouble().isNaN()) Double.NaN else if (left >= right) left else right

	fun abs(value: Number): Number = if (value < 0) 0 - value else value
}
