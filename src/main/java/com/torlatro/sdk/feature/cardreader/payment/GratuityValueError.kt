/*
 * Holds the gratuity manager's timing constants and task-name prefix, plus the errors for a tip
 * that is too high or too low. Each error carries the total amount and a V3 error tag, and
 * translates its title and body with the Device locale when it is built. JvmName puts these
 * top-level members in the Java class GratuityManagerKt.
 */
@file:JvmName("GratuityManagerKt")

package com.torlatro.sdk.feature.cardreader.payment

import androidx.annotation.StringRes
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError

/**
 * Seconds to wait after an error message before the gratuity is requested again.
 */
const val ERROR_MESSAGE_TIMEOUT_SEC = 3L

/**
 * Sent as the TIMEOUT param on every reader gratuity command.
 */
const val GRATUITY_REQUEST_TIMEOUT_SEC = 180

internal const val GRATUITY_TASK_PREFIX = "GRATUITY_MANAGER_"

sealed class GratuityValueError {
    abstract val description: String
    abstract val title: String
    abstract val totalAmount: Long
    abstract val v3ErrorType: TippingEventTagError

    /**
     * The caller picks the body text per request style, while the title is fixed. v3ErrorType
     * defaults to the matching TooHigh tag.
     */
    class TooHigh(
        translations: Translations,
        @StringRes bodyResId: Int,
        override val totalAmount: Long,
        override val v3ErrorType: TippingEventTagError = TippingEventTagError.TooHigh
    ) : GratuityValueError() {
        override val description = translations.translate(Translations.LocaleSource.Device, bodyResId)

        override val title = translations.translate(Translations.LocaleSource.Device, R.string.gratuity_over_limit_title)
    }

    class TooLow(
        translations: Translations,
        override val totalAmount: Long,
        override val v3ErrorType: TippingEventTagError = TippingEventTagError.TooLow
    ) : GratuityValueError() {
        override val description = translations.translate(Translations.LocaleSource.Device, R.string.gratuity_under_limit_body)

        override val title = translations.translate(Translations.LocaleSource.Device, R.string.gratuity_under_limit_title)
    }
}
