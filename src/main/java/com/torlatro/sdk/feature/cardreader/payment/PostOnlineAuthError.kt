/*
 * Enumerates three errors: reader disconnection, failing to finish the transaction, and failing to
 * display a screen.
 */
package com.torlatro.sdk.feature.cardreader.payment

enum class PostOnlineAuthError {
    READER_DISCONNECTED,
    FINISH_TX_ERROR,
    DISPLAY_SCREEN_ERROR
}
