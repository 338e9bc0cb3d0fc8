/*
 * Turns a stream of candidate add and delete events into one merged stream of discovery requests,
 * with one looping request flow per candidate key. Each pass of a loop gets a reader-writer and
 * emits a request whose flow runs discover() and completes a shared deferred. The pass then waits
 * for that result and any disconnection, disconnects, pauses and starts again. Subclasses supply
 * the candidate events, the reader-writer and the discovery step. A boolean state flow per key,
 * shared between requests() and the loop, is set false by a Deleted event.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.takeUntilFalse
import com.torlatro.sdk.feature.cardreader.readers.takeWhileTrue
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

internal abstract class BaseReaderDiscoveryRepository<K, D : DiscoveryCandidate, RW : TransportReaderWriter> :
    ReaderDiscoveryRepository {

    abstract val tag: String

    abstract fun candidateEvents(): Flow<DiscoveryCandidateEvent<K, D>>

    abstract suspend fun readerWriter(candidate: D): RW

    abstract suspend fun discover(
        candidate: D,
        readerWriter: RW,
        cachedReaderInfo: ReaderInfo?,
    ): DiscoveryResult?

    val logger by lazy {
        Log.get(tag)
    }

    /**
     * Each pass waits at await() until the emitted request is skipped or its discovery finishes,
     * so a request that is never used holds the loop at that point.
     */
    private fun discoveryRequests(candidate: D): Flow<DiscoveryRequest> = flow {
        while (true) {
            logger.d("Requesting discovery for $candidate")

            val readerWriter = readerWriter(candidate)

            // Set false both when the discovery flow completes and in the finally block, which
            // ties the emitted flow to this single pass.
            val discoveryState = MutableStateFlow(true)
            val deferredDiscoveryResult = CompletableDeferred<DiscoveryResult?>()

            try {
                emit(
                    // A skipped request gives no result, like a failed discovery.
                    DiscoveryRequest(candidate, { deferredDiscoveryResult.complete(null) }) { cachedReaderInfo ->
                        flow {
                            discover(candidate, readerWriter, cachedReaderInfo)
                                .let {
                                    // The deferred is completed before the emit, so a null result
                                    // also resumes the loop. If the request was already skipped,
                                    // complete() returns false and has no effect.
                                    deferredDiscoveryResult.complete(it)
                                    it?.let {
                                        emit(it)
                                    }
                                }
                        }
                            .takeUntilFalse(discoveryState)
                            .onCompletion {
                                discoveryState.value = false
                            }
                    }
                )

                logger.d("Waiting for discovery result")

                val discoveryResult = deferredDiscoveryResult.await()

                logger.d("Discovery result: ${discoveryResult != null}. Waiting for disconnection")

                // A null result or a null disconnection flow skips the wait, so the pass ends at
                // once and retries after the delay.
                discoveryResult?.disconnectionFlow?.let {
                    it.collect()

                    logger.d("Disconnected from $candidate")
                }
            } finally {
                // Finally also runs on cancellation, such as when the candidate is deleted, so the
                // reader-writer is disconnected then too.
                discoveryState.value = false
                readerWriter.disconnect()
            }

            delay(3000L)
        }
    }

    override fun requests(): Flow<DiscoveryRequest> {
        // The map belongs to this one call of requests(). Keys are never removed; a Deleted event
        // only sets the key's value to false.
        val requestsState = mutableMapOf<K, MutableStateFlow<Boolean>>()

        return candidateEvents().flatMapMerge { candidateEvent ->
            logger.d("New discovery candidate $candidateEvent")

            when (candidateEvent) {
                is DiscoveryCandidateEvent.Added -> {
                    // Only a candidate key seen for the first time starts a new request flow
                    val isKnown = requestsState.containsKey(candidateEvent.key)
                    // Re-adding a known key only sets its state back to true and returns an empty
                    // flow, so a key never gets a second loop.
                    val state = requestsState.getOrPut(candidateEvent.key) { MutableStateFlow(true) }
                    state.value = true
                    if (isKnown) {
                        emptyFlow()
                    } else {
                        discoveryRequests(candidateEvent.candidate)
                            .takeWhileTrue(state)
                    }
                }

                is DiscoveryCandidateEvent.Deleted -> {
                    // A Deleted event for a key that was never added changes nothing.
                    requestsState[candidateEvent.key]?.value = false
                    emptyFlow()
                }
            }
        }
    }
}
