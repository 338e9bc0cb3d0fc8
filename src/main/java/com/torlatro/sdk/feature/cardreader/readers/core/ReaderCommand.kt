/*
 * Marker type for commands sent to a Reader; WakeUp is the only one here.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

interface ReaderCommand {
    object WakeUp : ReaderCommand
}
