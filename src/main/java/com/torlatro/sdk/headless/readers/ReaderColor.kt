package com.torlatro.sdk.headless.readers

/**
 * Color options for readers.
 */
enum class ReaderColor {
    /**
     * A when over this enum must also handle Unknown, not just real colors.
     */
    White,
    Black,
    Ocean,

    /**
     * Reader is not paired and no previous information about color exists
     */
    Unknown
}
