package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable

/**
 * Payment options for a particular reader, used during checkout.
 */
abstract class ReaderPaymentProperties : Parcelable {
    /**
     * Identifier of the pricing tier the payment is processed for, if any.
     */
    abstract val payeePricingTierId: String?

    class Builder {
        // Stays null unless addPayeePricingTierId is called, so build() alone equals default().
        private var payeePricingTierId: String? = null

        // Calling this again overwrites the earlier id; only the last one is kept.
        fun addPayeePricingTierId(id: String): Builder {
            payeePricingTierId = id
            return this
        }


        fun build(): ReaderPaymentProperties = ReaderPaymentPropertiesImpl(payeePricingTierId)
    }

    companion object {
        fun default(): ReaderPaymentProperties = ReaderPaymentPropertiesImpl()
    }
}
