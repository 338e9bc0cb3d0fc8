/*
 * Holds the commands the descriptors fetcher sends to a reader. SetBatch starts a run, RunCommand
 * executes one step, SetHasDescriptors hands over all collected results, and Failed ends the fetch
 * when no descriptor commands are configured.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand

internal sealed class DatecsDescriptorsFetcherCommands : ReaderCommand {
    class SetBatch(val commands: List<ParametrisedCommand>) : DatecsDescriptorsFetcherCommands()

    class RunCommand(val command: ParametrisedCommand.Builder) : DatecsDescriptorsFetcherCommands()

    /**
     * The list is the batch's results, in the same order as its commands.
     */
    class SetHasDescriptors(val descriptors: List<ByteArray>) : DatecsDescriptorsFetcherCommands()

    class Failed(val reason: TransactionFailureReason) : DatecsDescriptorsFetcherCommands()
}
