/*
 * Declares the PayPal variant of the Datecs transactions initializer with a factory on its
 * companion. Calling the interface like a constructor with the network module, calendar factory,
 * translations, events loop, merchant config and location info returns a
 * PayPalReaderTransactionInitializerImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.Calendar

internal interface PayPalReaderTransactionInitializer : DatecsTransactionsInitializer {
    companion object {
        internal operator fun invoke(networkModule: NetworkModule, calendarFactory: () -> Calendar, translations: Translations, eventsLoop: EventsLoop, merchantConfig: MerchantConfig, locationInfo: LocationInfo): PayPalReaderTransactionInitializer =
            PayPalReaderTransactionInitializerImpl(networkModule, calendarFactory, translations, eventsLoop, merchantConfig, locationInfo)
    }
}
