/*
 * Describes the four ways fetching a card payment for a refund can fail, each carrying an
 * already-translated description ready to show to a user. Each variant can be built from a
 * translated string, from a string resource plus Translations, or from Translations alone, which
 * uses that variant's default resource. All resource translation uses the device locale. Variants
 * are Parcelable and write only the description, and toString returns just the variant name, never
 * the description text.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.ui.FailureReason

sealed class RetrieveCardPaymentFailureReason : Parcelable, FailureReason {
    /**
     * Returns the id from FailureReason's own implementation rather than defining a separate one.
     */
    override val id get() = super<FailureReason>.id

    /**
     * Holds the final, already-translated text that every variant sets through its primary
     * constructor; it is the only state written to a parcel.
     */
    abstract val description: String

    /**
     * Raised for transport failures, empty bodies, bodies that don't convert to JSON and
     * IOExceptions while parsing the response.
     */
    class NetworkError(override val description: String) : RetrieveCardPaymentFailureReason() {
        /**
         * LocaleSource.Device makes the text follow the device's language, whichever resource is
         * passed.
         */
        constructor(@StringRes description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.no_internet_connection_error, translations)

        override fun toString() = "NetworkError"

        /**
         * Only the description is written, so createFromParcel must read exactly one string back.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            // Yields null when there is no parcel or no description in it
            override fun createFromParcel(source: Parcel?): NetworkError? {
                val description = source?.readString() ?: return null
                return NetworkError(description)
            }

            /**
             * Arrays start filled with null, as Parcelable.Creator.newArray expects.
             */
            override fun newArray(size: Int): Array<NetworkError?> = Array(size) { null }
        }
    }

    /**
     * Chosen by the response callback for HTTP codes 401 to 403 inclusive.
     */
    class NotAuthorized(override val description: String) : RetrieveCardPaymentFailureReason() {
        constructor(@StringRes description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_not_authorized, translations)

        override fun toString() = "NotAuthorized"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(source: Parcel?): NotAuthorized? {
                // Same rule as NetworkError: a missing parcel or missing string gives null instead
                // of an instance.
                val description = source?.readString() ?: return null
                return NotAuthorized(description)
            }

            override fun newArray(size: Int): Array<NotAuthorized?> = Array(size) { null }
        }
    }

    /**
     * Chosen only for HTTP 404.
     */
    class NotFound(override val description: String) : RetrieveCardPaymentFailureReason() {
        constructor(@StringRes description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.refunds_failure_not_found, translations)

        override fun toString() = "NotFound"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NotFound> {
            override fun createFromParcel(source: Parcel?): NotFound? {
                val description = source?.readString() ?: return null
                return NotFound(description)
            }

            override fun newArray(size: Int): Array<NotFound?> = Array(size) { null }
        }
    }

    /**
     * Chosen for every unsuccessful HTTP code not mapped to NotAuthorized or NotFound, for example
     * 400 or 500.
     */
    class TechnicalError(override val description: String) : RetrieveCardPaymentFailureReason() {
        constructor(@StringRes description: Int, translations: Translations) : this(translations.translate(Translations.LocaleSource.Device, description))
        constructor(translations: Translations) : this(R.string.technical_error_abort_title, translations)

        override fun toString() = "TechnicalError"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(source: Parcel?): TechnicalError? {
                val description = source?.readString() ?: return null
                return TechnicalError(description)
            }

            override fun newArray(size: Int): Array<TechnicalError?> = Array(size) { null }
        }
    }
}
