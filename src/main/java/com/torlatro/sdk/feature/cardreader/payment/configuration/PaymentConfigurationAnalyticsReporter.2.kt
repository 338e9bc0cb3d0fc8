package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.State
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface PaymentConfigurationAnalyticsReporter {

    /**
     * Compares the old and new configuration for one reader and reports what changed.
     */
    fun report(
        readerModel: ReaderModel,
        old: State.HasConfiguration,
        configuration: State.HasConfiguration
    )
}
