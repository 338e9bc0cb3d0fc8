/*
 * Supplies the same PayPal QR-code activation texts and legal links as the countryId-based
 * provider, but reads userModule.countryId on every property access instead of holding a fixed
 * country, so the next read sees a later change in the user module. The four URL getters feed
 * links. Texts come from Context.getString on each read, while carousel entries stay resource ids.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import com.torlatro.sdk.core.user.CountryCode
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

internal class PayPalQrcInfoProviderImpl(
    private val userModule: UserModule,
    private val context: Context,
) : PayPalQrcInfoProvider {

    /**
     * US selects the _us resource; any other or absent country uses the default.
     */
    override val activationCarouselText1 get() = if (userModule.countryId == CountryCode.US) {
        R.string.paypal_qrc_activation_carousel_text1_us
    } else {
        R.string.paypal_qrc_activation_carousel_text1
    }

    override val activationCarouselText4 get() = if (userModule.countryId == CountryCode.US) {
        R.string.paypal_qrc_activation_carousel_text4_us
    } else {
        R.string.paypal_qrc_activation_carousel_text4
    }

    /**
     * Keys are fixed and values follow the country. Example: countryId GB gives read-more,
     * general, payment and privacy strings suffixed uk, while US gives only the read-more URL and
     * nulls for the three terms links.
     */
    override val links get() = mapOf(
        QrcLinkType.READ_MORE to readMoreUrl,
        QrcLinkType.GENERAL_TERMS to generalTermsUrl,
        QrcLinkType.PAYMENT_TERMS to paymentsTermsUrl,
        QrcLinkType.PRIVACY_TERMS to privacyTermsUrl
    )

    /**
     * Resolved to a String at each read, unlike the carousel ids.
     */
    override val detailsBody get() = if (userModule.countryId == CountryCode.US) {
        context.getString(R.string.paypal_qrc_activation_details_body_us)
    } else {
        context.getString(R.string.paypal_qrc_activation_details_body)
    }

    /**
     * The only URL getter with a US branch.
     */
    val readMoreUrl
        get() = when (userModule.countryId) {
            CountryCode.US -> context.getString(R.string.paypal_qrc_url_read_more_us)
            CountryCode.GB -> context.getString(R.string.paypal_qrc_url_read_more_uk)
            CountryCode.DE -> context.getString(R.string.paypal_qrc_url_read_more_de)
            CountryCode.FR -> context.getString(R.string.paypal_qrc_url_read_more_fr)
            CountryCode.IT -> context.getString(R.string.paypal_qrc_url_read_more_it)
            CountryCode.ES -> context.getString(R.string.paypal_qrc_url_read_more_es)
            else -> null
        }

    /**
     * Covers GB, DE, FR, IT and ES only; every other country, US included, gets null.
     */
    val generalTermsUrl
        get() = when (userModule.countryId) {
            CountryCode.GB -> context.getString(R.string.paypal_qrc_url_general_terms_uk)
            CountryCode.DE -> context.getString(R.string.paypal_qrc_url_general_terms_de)
            CountryCode.FR -> context.getString(R.string.paypal_qrc_url_general_terms_fr)
            CountryCode.IT -> context.getString(R.string.paypal_qrc_url_general_terms_it)
            CountryCode.ES -> context.getString(R.string.paypal_qrc_url_general_terms_es)
            else -> null
        }

    val paymentsTermsUrl
        get() = when (userModule.countryId) {
            CountryCode.GB -> context.getString(R.string.paypal_qrc_url_payment_terms_uk)
            CountryCode.DE -> context.getString(R.string.paypal_qrc_url_payment_terms_de)
            CountryCode.FR -> context.getString(R.string.paypal_qrc_url_payment_terms_fr)
            CountryCode.IT -> context.getString(R.string.paypal_qrc_url_payment_terms_it)
            CountryCode.ES -> context.getString(R.string.paypal_qrc_url_payment_terms_es)
            else -> null
        }

    /**
     * Each getter evaluates userModule.countryId separately, so one read of links queries it four
     * times.
     */
    val privacyTermsUrl
        get() = when (userModule.countryId) {
            CountryCode.GB -> context.getString(R.string.paypal_qrc_url_privacy_terms_uk)
            CountryCode.DE -> context.getString(R.string.paypal_qrc_url_privacy_terms_de)
            CountryCode.FR -> context.getString(R.string.paypal_qrc_url_privacy_terms_fr)
            CountryCode.IT -> context.getString(R.string.paypal_qrc_url_privacy_terms_it)
            CountryCode.ES -> context.getString(R.string.paypal_qrc_url_privacy_terms_es)
            else -> null
        }
}
