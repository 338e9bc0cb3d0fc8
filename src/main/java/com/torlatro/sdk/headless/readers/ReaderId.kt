/*
 * Wraps a reader id string; the private constructor allows creation only through fromString, which
 * does no validation, or generate, which makes a random UUID.
 */
package com.torlatro.sdk.headless.readers

import java.util.UUID

@JvmInline
value class ReaderId private constructor(val value: String) {

    override fun toString(): String = value

    companion object {

        fun fromString(value: String) = ReaderId(value)

        fun generate() = ReaderId(UUID.randomUUID().toString())
    }
}
