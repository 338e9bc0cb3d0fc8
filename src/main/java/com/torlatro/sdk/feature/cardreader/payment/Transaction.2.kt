/*
 * Extracts the selected reader's info and the reader object from whichever Transaction.State
 * variant is current, and supplies the lazily created logger for transaction code. The two
 * extension functions are exhaustive `when` expressions over the same state list and differ in
 * exactly one branch. Early states (Initial through NoReaderAvailable) carry neither value.
 * BluetoothDisabled carries reader info but no Reader, and every state from ReservingReader onward
 * carries both. Callers therefore get null for reader info only before selection, but must also
 * expect a null Reader while Bluetooth is disabled.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

/**
 * File-private, so only code in this file can read it; changing the 20 here changes every use of
 * it.
 */
private const val READER_WAITING_TIMEOUT_SEC = 20
/**
 * Built on first access through Log["Transaction"] and then cached by `lazy`, so every later read
 * returns the same instance; being an extension on Log.Companion, it is reached as Log.transaction
 * anywhere in the module.
 */
internal val Log.Companion.transaction: Log by lazy { Log["Transaction"] }

/**
 * Returns the state's readerInfo for every state from BluetoothDisabled onward and null for the
 * five states that come before a reader is chosen; for example SelectReader gives null while
 * WaitingReaderConnected gives its readerInfo.
 */
internal fun Transaction.State.readerInfoOrNull(): SelectedReaderInfo? {
    // Used as an expression with no else branch, so the compiler rejects this function once a new
    // State subtype is added without its own branch here.
    return when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.BluetoothDisabled -> readerInfo
        is Transaction.State.ReservingReader -> readerInfo
        is Transaction.State.WaitingReaderConnected -> readerInfo
        is Transaction.State.WaitingReaderTurnedOn -> readerInfo
        is Transaction.State.ReaderUpdating -> readerInfo
        is Transaction.State.UpdateFailed -> readerInfo
        is Transaction.State.ReaderRebooting -> readerInfo
        is Transaction.State.WakingUpReader -> readerInfo
        is Transaction.State.SelectInstallment -> readerInfo
        is Transaction.State.SelectingInstallment -> readerInfo
        is Transaction.State.Preparing -> readerInfo
        is Transaction.State.WaitingForGratuity -> readerInfo
        is Transaction.State.GratuityNotSupported -> readerInfo
        is Transaction.State.CancelingGratuity -> readerInfo
        is Transaction.State.SelectingGratuity -> readerInfo
        is Transaction.State.WrongGratuityValue -> readerInfo
        is Transaction.State.Initializing -> readerInfo
        is Transaction.State.PresentCard -> readerInfo
        is Transaction.State.CardPresented -> readerInfo
        is Transaction.State.PreparingAccessibilityConfiguration -> readerInfo
        is Transaction.State.AccessibilityConfiguration -> readerInfo
        is Transaction.State.ConfiguringAccessibilityMode -> readerInfo
        is Transaction.State.CancelingAccessibilityMode -> readerInfo
        is Transaction.State.PaymentAppList -> readerInfo
        is Transaction.State.SelectingPaymentApp -> readerInfo
        is Transaction.State.PinEntrance -> readerInfo
        is Transaction.State.WrongPinEntered -> readerInfo
        is Transaction.State.Authorizing -> readerInfo
        is Transaction.State.RequireSignature -> readerInfo
        is Transaction.State.UploadingSignature -> readerInfo
        is Transaction.State.RemoveCard -> readerInfo
        is Transaction.State.Canceling -> readerInfo
        is Transaction.State.Approved -> readerInfo
        is Transaction.State.ApprovedScreenDisplaying -> readerInfo
        is Transaction.State.ApprovedScreenDisplayed -> readerInfo
        is Transaction.State.Completed -> readerInfo
        is Transaction.State.Failed -> readerInfo
        is Transaction.State.CompletingFailedTransaction -> readerInfo
    }
}

/**
 * Mirrors readerInfoOrNull except that BluetoothDisabled also yields null, so ReservingReader is
 * the first state returning a Reader; a non-null readerInfoOrNull result does not guarantee a
 * non-null Reader.
 */
internal fun Transaction.State.readerOrNull(): Reader? {
    // Keep the null/non-null split here consistent with readerInfoOrNull when adding or moving
    // states; only BluetoothDisabled may differ between the two.
    return when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.BluetoothDisabled -> null
        is Transaction.State.ReservingReader -> reader
        is Transaction.State.WaitingReaderConnected -> reader
        is Transaction.State.WaitingReaderTurnedOn -> reader
        is Transaction.State.ReaderUpdating -> reader
        is Transaction.State.UpdateFailed -> reader
        is Transaction.State.ReaderRebooting -> reader
        is Transaction.State.WakingUpReader -> reader
        is Transaction.State.SelectInstallment -> reader
        is Transaction.State.SelectingInstallment -> reader
        is Transaction.State.Preparing -> reader
        is Transaction.State.WaitingForGratuity -> reader
        is Transaction.State.GratuityNotSupported -> reader
        is Transaction.State.CancelingGratuity -> reader
        is Transaction.State.SelectingGratuity -> reader
        is Transaction.State.WrongGratuityValue -> reader
        is Transaction.State.Initializing -> reader
        is Transaction.State.PresentCard -> reader
        is Transaction.State.CardPresented -> reader
        is Transaction.State.PreparingAccessibilityConfiguration -> reader
        is Transaction.State.AccessibilityConfiguration -> reader
        is Transaction.State.ConfiguringAccessibilityMode -> reader
        is Transaction.State.CancelingAccessibilityMode -> reader
        is Transaction.State.PaymentAppList -> reader
        is Transaction.State.SelectingPaymentApp -> reader
        is Transaction.State.PinEntrance -> reader
        is Transaction.State.WrongPinEntered -> reader
        is Transaction.State.Authorizing -> reader
        is Transaction.State.RequireSignature -> reader
        is Transaction.State.UploadingSignature -> reader
        is Transaction.State.RemoveCard -> reader
        is Transaction.State.Canceling -> reader
        is Transaction.State.Approved -> reader
        is Transaction.State.ApprovedScreenDisplaying -> reader
        is Transaction.State.ApprovedScreenDisplayed -> reader
        is Transaction.State.Completed -> reader
        is Transaction.State.Failed -> reader
        is Transaction.State.CompletingFailedTransaction -> reader
    }
}
