/*
 * Each variant has two constructors. One takes a ready description and is used when unparcelling;
 * the other looks up the variant's string resource in the device locale. Parcelling writes the
 * variant's simple class name and then the description. CREATOR switches on that name to rebuild
 * the matching variant, and any name it does not match becomes Failed. Because the written name is
 * javaClass.simpleName, renaming a variant without updating the when in createFromParcel turns it
 * into Failed after a round trip.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.ui.FailureReason

/**
 * Why a refund failed, with a description already translated to the device locale. Parcels hold
 * the variant's name and the description; the one CREATOR serves every variant.
 */
sealed class RefundFailureReason(val description: String) : Parcelable, FailureReason {

    class NotRefundable(description: String) : RefundFailureReason(description) {
        constructor(translations: Translations) : this(translations.text(R.string.refunds_failure_not_refundable))
    }

    class Failed(description: String) : RefundFailureReason(description) {
        constructor(translations: Translations) : this(translations.text(R.string.refunds_failure_failed))
    }

    class NetworkError(description: String) : RefundFailureReason(description) {
        /**
         * Uses the app's general no-internet string rather than a refund-specific one.
         */
        constructor(translations: Translations) : this(translations.text(R.string.no_internet_connection_error))
    }

    class NotAuthorized(description: String) : RefundFailureReason(description) {
        constructor(translations: Translations) : this(translations.text(R.string.refunds_failure_not_authorized))
    }

    class NotFound(description: String) : RefundFailureReason(description) {
        constructor(translations: Translations) : this(translations.text(R.string.refunds_failure_not_found))
    }

    class TechnicalError(description: String) : RefundFailureReason(description) {
        /**
         * Uses the technical error abort title as its description.
         */
        constructor(translations: Translations) : this(translations.text(R.string.technical_error_abort_title))
    }

    class AlreadyRefunded(description: String) : RefundFailureReason(description) {
        constructor(translations: Translations) : this(translations.text(R.string.refunds_failure_already_refunded))
    }

    class RefundExpired(description: String) : RefundFailureReason(description) {
        constructor(translations: Translations) : this(translations.text(R.string.refunds_failure_expired))
    }

    class InsufficientFunds(description: String) : RefundFailureReason(description) {
        constructor(translations: Translations) : this(translations.text(R.string.refunds_failure_insufficient_funds))
    }

    class PartialRefundNotSupported(description: String) : RefundFailureReason(description) {
        constructor(translations: Translations) : this(translations.text(R.string.refunds_failure_partial_not_supported))
    }

    class AmountTooHigh(description: String) : RefundFailureReason(description) {
        constructor(translations: Translations) : this(translations.text(R.string.refunds_failure_amount_too_high))
    }

    /**
     * Gives only the variant name, for example "NotFound", never the description.
     */
    override fun toString(): String = javaClass.simpleName

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Name first, then description, matching the read order in createFromParcel.
        dest.writeString(javaClass.simpleName)
        dest.writeString(description)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RefundFailureReason> {
            override fun createFromParcel(source: Parcel): RefundFailureReason {
                val name = source.readString()
                // A null description comes back as an empty string.
                val description = source.readString().orEmpty()
                // Failed has no branch of its own: it arrives through else, as do a null name and
                // any name not listed.
                return when (name) {
                    "NotRefundable" -> NotRefundable(description)
                    "NetworkError" -> NetworkError(description)
                    "NotAuthorized" -> NotAuthorized(description)
                    "NotFound" -> NotFound(description)
                    "TechnicalError" -> TechnicalError(description)
                    "AlreadyRefunded" -> AlreadyRefunded(description)
                    "RefundExpired" -> RefundExpired(description)
                    "InsufficientFunds" -> InsufficientFunds(description)
                    "PartialRefundNotSupported" -> PartialRefundNotSupported(description)
                    "AmountTooHigh" -> AmountTooHigh(description)
                    else -> Failed(description)
                }
            }

            override fun newArray(size: Int): Array<RefundFailureReason?> = arrayOfNulls(size)
        }
    }
}

/**
 * Every Translations-based constructor goes through this helper, so those descriptions use the
 * device locale, not the account locale used for the reader's display.
 */
private fun Translations.text(@StringRes id: Int): String = translate(Translations.LocaleSource.Device, id)
