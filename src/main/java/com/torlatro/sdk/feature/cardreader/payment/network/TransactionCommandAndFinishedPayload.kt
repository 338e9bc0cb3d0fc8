/*
 * Carries the parsed reader commands in the order they were received.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

class TransactionCommandAndFinishedPayload(val commands: List<ParametrisedCommand>)
