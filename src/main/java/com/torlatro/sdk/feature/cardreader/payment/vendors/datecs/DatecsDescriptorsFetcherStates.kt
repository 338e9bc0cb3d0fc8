/*
 * Holds the reader states seen while fetching descriptors, including Batch, whose results count
 * marks the next command to run.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

internal interface DatecsDescriptorsFetcherStates : TransactionReaderStates.FetchingDescriptors {
    interface Batch : DatecsDescriptorsFetcherStates {
        val commands: List<ParametrisedCommand>
        val results: List<ByteArray>
    }
}
