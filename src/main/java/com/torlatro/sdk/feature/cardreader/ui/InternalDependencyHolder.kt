/*
 * Gives screens the analytics reporter, translations and user config repository of the initialized
 * feature, reached through the delegate that initSdk sets.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter

internal interface InternalDependencyHolder {
    val analyticsReporter: InternalAnalyticsReporter
    val translations: Translations
    val userConfigRepository: UserConfigRepository

    companion object {
        /**
         * Reads delegate on every access, so it throws until initSdk has stored the impl, which
         * implements this interface.
         */
        val instance: InternalDependencyHolder
            get() = delegate ?: throw CardReaderFeatureNotInitializedException()

        /**
         * The same as [instance], for the callers that ask for it as a call.
         */
        @JvmName("requireInstance")
        fun getInstance(): InternalDependencyHolder = instance
    }
}
