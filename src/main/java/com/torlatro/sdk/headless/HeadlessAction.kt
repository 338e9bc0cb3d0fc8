/*
 * Lists the requests the headless API accepts, grouped by area. Each request fixes its result type
 * through the type argument and the prerequisites the registry checks before a plugin runs it.
 * Discovering readers, pairing and starting a payment need location and Bluetooth permissions,
 * while listing paired readers and forgetting one need none.
 */
package com.torlatro.sdk.headless

import com.torlatro.sdk.OfflinePaymentEvent
import com.torlatro.sdk.PaymentParameters
import com.torlatro.sdk.PaymentSession
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.DiscoveredReader
import com.torlatro.sdk.headless.readers.DiscoverySession
import com.torlatro.sdk.headless.readers.PairedReader
import com.torlatro.sdk.headless.readers.PairingSession
import kotlinx.coroutines.flow.Flow

/**
 * A request of the headless API, answered with a [T] by the plugin that can run it, once the
 * [prerequisites] are met.
 */
sealed class HeadlessAction<T>(val prerequisites: List<Prerequisite>) {

    sealed class Readers<T>(prerequisites: List<Prerequisite>) : HeadlessAction<T>(prerequisites) {

        /**
         * The result type is the PairedReaders class from the readers package, not this object,
         * hence the full name.
         */
        object PairedReaders : Readers<Flow<com.torlatro.sdk.headless.readers.PairedReaders>>(emptyList())

        data class Discover(val connectionTypes: Set<ConnectionType>) : Readers<DiscoverySession>(NEARBY_READERS)

        data class Pair(val reader: DiscoveredReader) : Readers<PairingSession>(NEARBY_READERS)

        data class Forget(val reader: PairedReader) : Readers<Unit>(emptyList())
    }

    sealed class Payments<T>(prerequisites: List<Prerequisite>) : HeadlessAction<T>(prerequisites) {

        /**
         * Needs payment-scope authentication that allows offline payment, plus both reader
         * permissions.
         */
        data class StartPayment(val parameters: PaymentParameters) : Payments<PaymentSession>(
            listOf(Prerequisite.Authentication.Granted(Scope.Payment, offlinePayment = true)) + NEARBY_READERS
        )

        object OfflinePaymentEvents : Payments<Flow<OfflinePaymentEvent>>(
            listOf(Prerequisite.Authentication.Granted(Scope.Payment, offlinePayment = true))
        )
    }

    private companion object {
        /**
         * Shared by Discover, Pair and StartPayment so all three ask for the same permissions.
         */
        val NEARBY_READERS: List<Prerequisite> = listOf(
            Prerequisite.Permission.Location,
            Prerequisite.Permission.Bluetooth,
        )
    }
}
