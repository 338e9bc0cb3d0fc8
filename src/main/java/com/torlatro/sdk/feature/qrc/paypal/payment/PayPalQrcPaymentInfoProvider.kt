/*
 * Public source of learn-more body and footer texts, either possibly null.
 */
package com.torlatro.sdk.feature.qrc.paypal.payment

public interface PayPalQrcPaymentInfoProvider {

    public val learnMoreBody: String?

    public val learnMoreFooter: String?

    public companion object
}
