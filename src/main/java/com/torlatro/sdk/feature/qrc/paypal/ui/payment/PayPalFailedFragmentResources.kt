/*
 * PayPal's title and message strings for the shared failed-payment screen.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragmentResources

internal val payPalFailedFragmentResources = FailedFragmentResources(R.string.paypal_qrc_payment_failed_title, R.string.paypal_qrc_payment_failed_message)
