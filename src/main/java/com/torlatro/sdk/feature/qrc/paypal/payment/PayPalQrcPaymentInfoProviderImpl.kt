/*
 * Picks learn-more texts by the user's country. It uses US-specific string resources when
 * countryId equals CountryCode.US, and the general ones otherwise.
 */
package com.torlatro.sdk.feature.qrc.paypal.payment

import android.content.Context
import com.torlatro.sdk.core.user.CountryCode
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.paypal.R

internal class PayPalQrcPaymentInfoProviderImpl(
    private val userModule: UserModule,
    private val context: Context
) : PayPalQrcPaymentInfoProvider {

    /**
     * Recomputed on every read, so a changed countryId shows on the next access. The non-null
     * String narrows the interface's nullable type.
     */
    override val learnMoreBody: String
        get() = if (userModule.countryId == CountryCode.US) context.getString(R.string.paypal_qrc_payment_info_lean_more_body_us) else context.getString(R.string.paypal_qrc_payment_info_lean_more_body)

    override val learnMoreFooter: String
        get() = if (userModule.countryId == CountryCode.US) context.getString(R.string.paypal_qrc_payment_info_lean_more_body_2_us) else context.getString(R.string.paypal_qrc_payment_info_lean_more_body_2)
}
