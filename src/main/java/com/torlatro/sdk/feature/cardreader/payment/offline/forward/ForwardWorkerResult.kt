/*
 * Outcomes of a forward run. Retry carries the delay in milliseconds that the worker waits first.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

sealed class ForwardWorkerResult {
    data class Retry(val delayMillis: Long) : ForwardWorkerResult()
    object Cancelled : ForwardWorkerResult()
    object Completed : ForwardWorkerResult()
}
