/*
 * Defines seller receipt settings as an interface with a companion factory, so ReceiptSettings(x,
 * y, z) builds the internal ReceiptSettingsImpl.
 */
package com.torlatro.android.entities

import kotlin.jvm.functions.Function3

/**
 * Seller receipt settings
 */
interface ReceiptSettings {

    val showLegalDisclaimer: Boolean
    val isEmailSuggestionsDisabled: Boolean
    val isPhoneSuggestionsDisabled: Boolean

    companion object : Function3<Boolean, Boolean, Boolean, ReceiptSettings> {
        /**
         * Arguments pass by position in the declared order, so swapping the two suggestion flags
         * at a call site still compiles.
         */
        override operator fun invoke(
            showLegalDisclaimer: Boolean,
            isEmailSuggestionsDisabled: Boolean,
            isPhoneSuggestionsDisabled: Boolean
        ): ReceiptSettings =
            ReceiptSettingsImpl(
                showLegalDisclaimer,
                isEmailSuggestionsDisabled,
                isPhoneSuggestionsDisabled
            )
    }
}
