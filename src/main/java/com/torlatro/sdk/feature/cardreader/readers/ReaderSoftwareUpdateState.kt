/*
 * Lists the phases of a reader software update. InProgress, Failed and Rebooting each carry an
 * elapsed-realtime timestamp marking when that phase started, stopped or began rebooting.
 */
package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError

internal sealed class ReaderSoftwareUpdateState {
    object UpToDate : ReaderSoftwareUpdateState()

    class InProgress(val progress: Double, val startTimeInElapsedRealtime: Long) : ReaderSoftwareUpdateState()

    class Failed(val error: UpdateReaderError, val stopTimeInElapsedRealtime: Long) : ReaderSoftwareUpdateState()

    class Rebooting(val rebootingTimeInElapsedRealtime: Long) : ReaderSoftwareUpdateState()

    object Unknown : ReaderSoftwareUpdateState()
}
