package com.torlatro.sdk.feature.cardreader.payment.devmode

import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import java.util.Currency
import java.util.Date
import java.util.UUID

internal class DevModeRetrievePaymentResult() {

    /**
     * Each call gets a fresh id and the current date. The amount 1000, the uuid, the card details
     * and availableRefunds 1 never change.
     */
    fun mockCardPaymentPayload(): CardPaymentPayload {
        val localCurrency = Currency.getInstance("GBP")
        val paymentDate = Date()
        val paymentId = UUID.randomUUID().toString()
        return CardPaymentPayload(
            id = paymentId,
            amount = 1000L,
            uuid = "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
            isSuccessful = true,
            localCurrency = localCurrency,
            paymentDate = paymentDate,
            cardBrand = "VISA",
            authCode = "G5363OXS4K",
            refundHint = null,
            entryType = "CONTACTLESS_EMV",
            aid = "Visa Credit",
            availableRefunds = 1
        )
    }

}
