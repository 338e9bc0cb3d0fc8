/*
 * Maps PIN-bypass support to a fixed integer. deserialize reverses it and throws AssertionError
 * for any unlisted value.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

enum class PinByPassSupported(private val value: Int) {
    Unknown(-1),
    Supported(0),
    NotSupported(1);

    fun serialize() = value

    companion object {
        @JvmStatic
        fun deserialize(value: Int) = values().find { it.value == value } ?: throw AssertionError("Unknown PinByPassSupported value $value")
    }

}
