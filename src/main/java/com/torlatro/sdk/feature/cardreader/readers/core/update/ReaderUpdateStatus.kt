package com.torlatro.sdk.feature.cardreader.readers.core.update

/**
 * Current state of a reader Firmware package
 */
interface ReaderUpdateStatus {

    /**
     * The reader is up to date and does not require any changes
     */
    object UpToDate : ReaderUpdateStatus {
        /**
         * Gives the object a fixed name, since by default an object prints its class name and
         * hash.
         */
        override fun toString(): String {
            return "UpToDate"
        }
    }

    /**
     * The update is in progress
     */
    interface InProgress : ReaderUpdateStatus {
        /**
         * Value of current update progress
         */
        val progress: Double
    }
}
