/*
 * Lists the outcomes of verifyOnlineAuthEvent: InvalidEvent for a missing config, one object for
 * each failed check, and Ok when every check passes.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt

sealed class VerifyOnlineAuthEventResult {
    object InvalidEvent : VerifyOnlineAuthEventResult()
    object AidNotSupport : VerifyOnlineAuthEventResult()
    object CemNotSupport : VerifyOnlineAuthEventResult()
    object TvrCheckFailed : VerifyOnlineAuthEventResult()
    object TsiCheckFailed : VerifyOnlineAuthEventResult()
    object ApplicationExpired : VerifyOnlineAuthEventResult()
    object Ok : VerifyOnlineAuthEventResult()
}
