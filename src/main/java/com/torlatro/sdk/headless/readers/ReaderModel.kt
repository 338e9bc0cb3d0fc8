/*
 * Enumerates the reader models; declaration order fixes each constant's ordinal.
 */
package com.torlatro.sdk.headless.readers

enum class ReaderModel {
    TorlatroV1,

    TorlatroV2,

    PayPal,

    TorlatroTouch,

    PayPalTerminal2,
}
