/*
 * Turns the reader behind a USB connection into one of the DirectPairUriState steps for the
 * attached screen. The view model keeps no state of its own. Each collection of the flow reads the
 * connection's info and calls the three lambdas again, so a screen that collects again gets a new
 * decision. The direct pair parameters are keyed by the applink constants, so the link carries the
 * same keys it is read with.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import androidx.lifecycle.ViewModel
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.ui.applink.PAIR_TYPE_USB
import com.torlatro.sdk.feature.cardreader.ui.applink.PARAMETER_BT_ADDRESS
import com.torlatro.sdk.feature.cardreader.ui.applink.PARAMETER_KEY_COLOR
import com.torlatro.sdk.feature.cardreader.ui.applink.PARAMETER_KEY_DEVICE
import com.torlatro.sdk.feature.cardreader.ui.applink.PARAMETER_KEY_MODEL
import com.torlatro.sdk.feature.cardreader.ui.applink.PARAMETER_PAIR_TYPE
import com.torlatro.sdk.feature.cardreader.ui.applink.READER_MODEL_V2
import com.torlatro.sdk.feature.cardreader.ui.applink.READER_MODEL_V3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Decides what to do with the reader on [connection]: nothing while another reader is busy with a
 * payment ([hasActiveReader]), a tick when it is already paired ([pairedReaders]), else the
 * direct pair link parameters of the reader, for [activeTransaction] if there is one.
 */
internal class ReaderUsbDeviceAttachedViewModel(
    private val connection: ReaderConnection,
    private val activeTransaction: () -> Transaction?,
    private val hasActiveReader: suspend () -> Boolean,
    private val pairedReaders: suspend () -> List<CardReaderInfo>,
) : ViewModel() {

    /**
     * A cold flow that emits Fetching and then exactly one outcome. Nothing runs until a collector
     * subscribes, and each collector runs the checks again.
     */
    val directPairUriState: Flow<DirectPairUriState> = flow {
        emit(DirectPairUriState.Fetching)
        // Read once, before the checks, so the serial that is compared and the serial put in the
        // link come from the same info.
        val info = connection.info
        // The map leaves out the Bluetooth address when the reader has none. Every model other
        // than DatecsV2 is sent as the V3 model. activeTransaction is only read for this outcome.
        emit(
            when {
                // Checked first, so a busy reader wins even when this reader is paired.
                // pairedReaders is not called in that case.
                hasActiveReader() -> DirectPairUriState.Failed
                // Matched by serial number only: a paired reader with the same serial counts,
                // whatever its colour or model.
                pairedReaders().any { it.serial == info.serialNumber } -> DirectPairUriState.AlreadyPaired
                else -> DirectPairUriState.Successful(
                    listOfNotNull(
                        PARAMETER_KEY_DEVICE to info.serialNumber,
                        // The link's colour code, as DirectPairData reads it back.
                        PARAMETER_KEY_COLOR to when (info.readerColor) {
                            // Any colour value other than White and Black falls into code 2.
                            ReaderColor.White -> "0"
                            ReaderColor.Black -> "1"
                            else -> "2"
                        },
                        PARAMETER_KEY_MODEL to if (info.readerModel == ReaderModel.DatecsV2) READER_MODEL_V2 else READER_MODEL_V3,
                        info.bluetoothAddress?.let { PARAMETER_BT_ADDRESS to it },
                        PARAMETER_PAIR_TYPE to PAIR_TYPE_USB,
                    ).toMap(),
                    activeTransaction(),
                )
            }
        )
    }
}
