package com.torlatro.sdk.feature.tipping.core

/** What a keypad press does to the value being typed: add its digit, add "00", or erase the last digit. */
enum class KeyPadType {
    RAW,
    DOUBLE_ZERO,
    BACK,
}
