package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface PaymentConfigurationAnalyticsReporter {

    /**
     * old is nullable, but new must always be given.
     */
    fun report(readerModel: ReaderModel, old: PaymentConfigurationManager.State.HasConfiguration?, new: PaymentConfigurationManager.State.HasConfiguration)

    /**
     * The companion is a function of Analytics, so callers can write
     * PaymentConfigurationAnalyticsReporter(analytics).
     */
    companion object : (Analytics) -> PaymentConfigurationAnalyticsReporter {
        override operator fun invoke(analytics: Analytics): PaymentConfigurationAnalyticsReporter {
            return PaymentConfigurationAnalyticsReporterImpl(analytics)
        }
    }

}
