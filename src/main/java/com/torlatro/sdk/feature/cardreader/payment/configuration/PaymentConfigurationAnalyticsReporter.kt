/*
 * Declares reporting of a reader's payment configuration change to Analytics, given the old and
 * the new HasConfiguration states.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal interface PaymentConfigurationAnalyticsReporter {

    fun report(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration
    )

    /**
     * The companion is itself a function from Analytics, so calling
     * PaymentConfigurationAnalyticsReporter(analytics) builds the Impl.
     */
    companion object : (Analytics) -> PaymentConfigurationAnalyticsReporter {
        override operator fun invoke(analytics: Analytics): PaymentConfigurationAnalyticsReporter {
            return PaymentConfigurationAnalyticsReporterImpl(analytics)
        }
    }

}
