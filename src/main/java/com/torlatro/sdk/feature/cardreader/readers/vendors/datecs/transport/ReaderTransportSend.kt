/*
 * Sends reader commands and turns the outcome into a result value. The with-response path first
 * passes the request to updateTransactionState, then writes it and waits on the shared responses
 * channel for a reply with the same sequence number. Both paths stop after a deadline, log it and
 * return Timeout.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.sendWithResponse(impl: ReaderTransportImpl, request: CroneCommand, timeout: Long?, encrypt: Boolean): Send {
    impl.updateTransactionState(request)

    // A null timeout means 10,000 ms, and this one deadline covers both the write and the wait for
    // the reply.
    return withTimeoutOrNull(timeout ?: 10_000) {
        val write = impl.write(request, encrypt)
        if (!write) {
            Send.SendFailed
        } else {
            // The response is matched to the request by its sequence number
            impl.responses.receiveAsFlow().filter {
                // receiveAsFlow consumes each reply, so replies with other sequence numbers are
                // taken off the channel and dropped.
                it.sequence == request.sequence
            }.map {
                Send.Successful(it)
            }.firstOrNull() ?: Send.ReceiveFailed
        }
    } ?: run {
        impl.logger.d("Timeout for sending command with response. Request command: $request")
        Send.Timeout
    }
}

internal suspend fun CoroutineScope.sendWithoutResponse(impl: ReaderTransportImpl, request: CroneCommand): SendWithoutResponse {
    // The write here is always encrypted and the deadline is always 10,000 ms.
    return withTimeoutOrNull(10_000) { if (impl.write(request, true)) SendWithoutResponse.Successful else SendWithoutResponse.Failed } ?: run {
        impl.logger.d("Timeout for sending command for response. Request command: $request")
        SendWithoutResponse.Timeout
    }
}
