/*
 * Declares a fluent builder for the JSON body of a card reader transaction request. Each setter
 * returns the builder so calls can be chained, and build turns the accumulated values into a
 * string. The companion's create returns an implementation already seeded with app, platform and
 * last location data, so callers only add transaction-specific fields before building.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

import java.util.Currency
import java.util.UUID

import org.json.JSONException

internal interface TransactionRequest {
    fun amount(amount: Long): TransactionRequest
    fun gratuityAmount(amount: Long): TransactionRequest
    fun currency(currency: Currency): TransactionRequest
    fun timeZoneOffset(offset: Long): TransactionRequest
    fun readerConnectionType(type: String): TransactionRequest
    fun protocolFeatures(features: List<String>): TransactionRequest
    fun protocolState(state: String): TransactionRequest
    fun context(context: String): TransactionRequest
    /**
     * Declared to throw JSONException, so Java callers must handle it when passing swipe data.
     */
    @Throws(JSONException::class)
    fun swipeData(data: ByteArray): TransactionRequest
    fun identifier(identifier: String): TransactionRequest
    fun localId(id: UUID): TransactionRequest
    fun reference(reference: TransactionReference): TransactionRequest
    /**
     * Unlike responses, the descriptor buffers are joined into a single buffer before being
     * stored.
     */
    fun descriptors(responses: List<ByteArray>): TransactionRequest
    fun responses(responses: List<ByteArray>): TransactionRequest
    fun paymentProperties(paymentProperties: ReaderPaymentProperties): TransactionRequest

    /**
     * Sets the installments and the account type for a card payment
     * @param installments - number of installments for charge, only sent when greater than 1
     * @param cardType - type of card used for payment
     */
    fun installments(installments: Int, cardType: CardType): TransactionRequest

    /**
     * Ends the chain and returns the whole request as a JSON string.
     */
    fun build(): String

    companion object {
        /**
         * Wires the given app, platform and location data into a new builder, where they are
         * written into the request immediately.
         */
        fun create(
            appInfo: AppInfo,
            platformInfo: PlatformInfo,
            lastLocation: LocationData?
        ): TransactionRequest = TransactionRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
