/*
 * Result of a command that awaits a reply; only Successful carries the response, and the others
 * name the stage that failed.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

sealed interface Send {

    data class Successful(val response: CroneCommand) : Send
    object SendFailed : Send
    object ReceiveFailed : Send
    object Timeout : Send
}
