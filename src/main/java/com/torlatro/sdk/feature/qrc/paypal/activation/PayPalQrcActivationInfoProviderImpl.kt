/*
 * Resolves PayPal QR-code activation copy and legal links for one country fixed at construction.
 * Every property is a getter, so each access re-runs the country check, and text and URLs come
 * from a fresh Context.getString call. The four URL getters feed activationLinks, and any country
 * they do not list yields null values rather than missing keys.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import com.torlatro.sdk.core.user.CountryCode
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

internal class PayPalQrcActivationInfoProviderImpl(
    private val countryId: CountryCode?,
    private val context: Context,
) : PayPalQrcActivationInfoProvider {

    /**
     * Only US gets its own carousel resource; every other country, and a null countryId, falls
     * back to the shared one.
     */
    override val activationCarouselText1 get() = if (countryId == CountryCode.US) {
        R.string.paypal_qrc_activation_carousel_text1_us
    } else {
        R.string.paypal_qrc_activation_carousel_text1
    }

    override val activationCarouselText4 get() = if (countryId == CountryCode.US) {
        R.string.paypal_qrc_activation_carousel_text4_us
    } else {
        R.string.paypal_qrc_activation_carousel_text4
    }

    /**
     * The map always holds all four keys. For US only READ_MORE is non-null; for GB, DE, FR, IT
     * and ES all four are non-null; for any other or null country every value is null. Example:
     * countryId = FR gives four FR-suffixed strings.
     */
    override val activationLinks get() = mapOf(
        QrcLinkType.READ_MORE to readMoreUrl,
        QrcLinkType.GENERAL_TERMS to generalTermsUrl,
        QrcLinkType.PAYMENT_TERMS to paymentsTermsUrl,
        QrcLinkType.PRIVACY_TERMS to privacyTermsUrl
    )

    /**
     * Unlike the carousel getters, this returns text resolved through context rather than a
     * resource id.
     */
    override val detailsBody get() = if (countryId == CountryCode.US) {
        context.getString(R.string.paypal_qrc_activation_details_body_us)
    } else {
        context.getString(R.string.paypal_qrc_activation_details_body)
    }

    /**
     * US is covered only here; GB maps to the resources suffixed uk.
     */
    val readMoreUrl
        get() = when (countryId) {
            CountryCode.US -> context.getString(R.string.paypal_qrc_url_read_more_us)
            CountryCode.GB -> context.getString(R.string.paypal_qrc_url_read_more_uk)
            CountryCode.DE -> context.getString(R.string.paypal_qrc_url_read_more_de)
            CountryCode.FR -> context.getString(R.string.paypal_qrc_url_read_more_fr)
            CountryCode.IT -> context.getString(R.string.paypal_qrc_url_read_more_it)
            CountryCode.ES -> context.getString(R.string.paypal_qrc_url_read_more_es)
            else -> null
        }

    /**
     * Same five countries as the payment and privacy getters, with no US branch, so a US user gets
     * null here.
     */
    val generalTermsUrl
        get() = when (countryId) {
            CountryCode.GB -> context.getString(R.string.paypal_qrc_url_general_terms_uk)
            CountryCode.DE -> context.getString(R.string.paypal_qrc_url_general_terms_de)
            CountryCode.FR -> context.getString(R.string.paypal_qrc_url_general_terms_fr)
            CountryCode.IT -> context.getString(R.string.paypal_qrc_url_general_terms_it)
            CountryCode.ES -> context.getString(R.string.paypal_qrc_url_general_terms_es)
            else -> null
        }

    val paymentsTermsUrl
        get() = when (countryId) {
            CountryCode.GB -> context.getString(R.string.paypal_qrc_url_payment_terms_uk)
            CountryCode.DE -> context.getString(R.string.paypal_qrc_url_payment_terms_de)
            CountryCode.FR -> context.getString(R.string.paypal_qrc_url_payment_terms_fr)
            CountryCode.IT -> context.getString(R.string.paypal_qrc_url_payment_terms_it)
            CountryCode.ES -> context.getString(R.string.paypal_qrc_url_payment_terms_es)
            else -> null
        }

    val privacyTermsUrl
        get() = when (countryId) {
            CountryCode.GB -> context.getString(R.string.paypal_qrc_url_privacy_terms_uk)
            CountryCode.DE -> context.getString(R.string.paypal_qrc_url_privacy_terms_de)
            CountryCode.FR -> context.getString(R.string.paypal_qrc_url_privacy_terms_fr)
            CountryCode.IT -> context.getString(R.string.paypal_qrc_url_privacy_terms_it)
            CountryCode.ES -> context.getString(R.string.paypal_qrc_url_privacy_terms_es)
            else -> null
        }
}
