/*
 * Converts the value held by a JsonPrimitive to a requested type. A value already of that type is
 * returned as is, and other numbers use Kotlin's widening or narrowing conversions. Anything else
 * is parsed from its toString, which throws NumberFormatException when the text does not fit the
 * target type.
 */
@file:JvmName("JsonPrimitiveKt")

package com.zalsavel.android.serialization

import java.math.BigDecimal

/**
 * Float and Double truncate toward zero, so 3.9 gives 3. The string "3.9" fails to parse as an Int
 * and throws.
 */
internal fun Any.asInt(): Int {
    return when (this) {
        is Int -> this
        is Long -> this.toInt()
        is Float -> this.toInt()
        is Double -> this.toInt()
        is Short -> this.toInt()
        is BigDecimal -> this.toInt()
        else -> this.toString().toInt()
    }
}

internal fun Any.asLong(): Long {
    return when (this) {
        is Long -> this
        is Int -> this.toLong()
        is Float -> this.toLong()
        is Double -> this.toLong()
        is Short -> this.toLong()
        is BigDecimal -> this.toLong()
        else -> this.toString().toLong()
    }
}

internal fun Any.asFloat(): Float {
    return when (this) {
        is Float -> this
        is Long -> this.toFloat()
        is Int -> this.toFloat()
        is Double -> this.toFloat()
        is Short -> this.toFloat()
        is BigDecimal -> this.toFloat()
        else -> this.toString().toFloat()
    }
}

internal fun Any.asDouble(): Double {
    return when (this) {
        is Double -> this
        is Float -> this.toDouble()
        is Long -> this.toDouble()
        is Int -> this.toDouble()
        is Short -> this.toDouble()
        is BigDecimal -> this.toDouble()
        else -> this.toString().toDouble()
    }
}

/**
 * Doubles and Floats go through their decimal text, so 0.1 becomes exactly 0.1 rather than its
 * full binary expansion. Shorts fall to the parse branch.
 */
internal fun Any.asBigDecimal(): BigDecimal {
    return when (this) {
        is BigDecimal -> this
        is Double -> BigDecimal(this.toDouble().toString())
        is Float -> BigDecimal(this.toFloat().toString())
        is Long -> BigDecimal.valueOf(this)
        is Int -> BigDecimal.valueOf(this.toLong())
        else -> BigDecimal(this.toString())
    }
}

/**
 * Long, Float and Double narrow to Int first, then keep the low 16 bits, so 70000 gives 4464.
 */
internal fun Any.asShort(): Short {
    return when (this) {
        is Short -> this
        is Double -> this.toInt().toShort()
        is Float -> this.toInt().toShort()
        is Long -> this.toInt().toShort()
        is Int -> this.toShort()
        is BigDecimal -> this.toShort()
        else -> this.toString().toShort()
    }
}
