/*
 * Builds canned refund outcomes for dev mode: three failure reasons and one success payload. Each
 * failure reason wraps a new DevModeTranslations over the given context, so its text resolves
 * through that context's resources.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import android.content.Context
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload

internal class DevModeRefundResult() {
    fun mockRefundFailureReasonTechnicalError(context: Context): RefundFailureReason.TechnicalError {
        return RefundFailureReason.TechnicalError(DevModeTranslations(context))
    }

    fun mockRefundFailureReasonNotRefundable(context: Context): RefundFailureReason.NotRefundable {
        return RefundFailureReason.NotRefundable(DevModeTranslations(context))
    }

    fun mockRefundFailureReasonPaymentNotFound(context: Context): RefundFailureReason.NotFound {
        return RefundFailureReason.NotFound(DevModeTranslations(context))
    }

    /**
     * Both amounts pass through unchanged. The payment uuid, card type and masked pan are fixed,
     * so every mocked refund points at the same card payment.
     */
    fun mockSuccessRefundPayload(originalAmount: Long, refundedAmount: Long): RefundPayload {
       return RefundPayload(
           originalAmount = originalAmount,
           refundAmount = refundedAmount,
           cardPaymentUuid = "2420db84-6041-11ed-a687-0fe1acbcd38a",
           cardType = "VISA",
           maskedPan = "************0119"
       )
    }

}
