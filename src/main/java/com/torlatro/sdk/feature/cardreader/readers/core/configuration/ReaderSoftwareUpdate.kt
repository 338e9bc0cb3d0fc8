/*
 * Maps the reader software-update state to a fixed integer. deserialize reverses it and throws
 * AssertionError for any unlisted value.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

enum class ReaderSoftwareUpdate(private val value: Int) {
    Unknown(-1),
    UpToDate(0),
    Available(1),
    Necessary(2);

    fun serialize() = value

    companion object {
        @JvmStatic
        fun deserialize(value: Int) = values().find { it.value == value } ?: throw AssertionError("Unknown ReaderSoftwareUpdate value $value")
    }

}
