/*
 * Holds reader commands to issue, plus a protocol state and a context string, both optional.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

class TransactionCommandsPayload(
    val state: String?,
    val commands: List<ParametrisedCommand>,
    val context: String?
)
