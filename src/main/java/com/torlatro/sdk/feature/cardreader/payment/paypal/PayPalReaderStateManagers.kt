package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.CardGratuityValidator
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionValidator
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.util.Calendar

/**
 * The reader managers of a PayPal order payment, in the order of the legacy ones they replace:
 * init transaction, order auth (POST /v1/orders), complete contact, finish, gratuity.
 */
internal fun payPalReaderStateManagers(
    networkModule: NetworkModule,
    appInfo: AppInfo,
    platform: Platform,
    locationInfo: LocationInfo,
    translations: Translations,
    eventsLoop: EventsLoop,
    merchantConfig: MerchantConfig,
    reporter: TransactionAnalyticsReporter,
    calendarFactory: () -> Calendar,
    offlinePaymentManager: PayPalOfflinePaymentManager,
    gratuityValidator: CardGratuityValidator,
    offlineTransactionValidator: OfflineTransactionValidator,
): List<ReaderStateManager> = listOf(
    PayPalReaderTransactionInitializer(networkModule, calendarFactory, translations, eventsLoop, merchantConfig, locationInfo),
    PayPalReaderTransactionAuthorizer(networkModule, appInfo, platform, locationInfo, translations, eventsLoop,
        merchantConfig.userConfigState, reporter, calendarFactory, offlinePaymentManager),
    PayPalReaderTransactionValidator(networkModule, appInfo, platform, locationInfo, merchantConfig.userConfigState, translations,
        eventsLoop, reporter, calendarFactory, offlinePaymentManager),
    PayPalTransactionFinishedHandler(appInfo, platform, locationInfo, eventsLoop, reporter),
    PayPalGratuityManagerImpl(gratuityValidator, offlineTransactionValidator, translations, eventsLoop),
)
