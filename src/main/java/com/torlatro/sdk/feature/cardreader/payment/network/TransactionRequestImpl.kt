/*
 * Builds the transaction request as two JSON objects. The request object collects top-level
 * fields, while references collects the local id, the gratuity and the reference data, which build
 * nests under REFERENCES. The request object is seeded at construction with SDK, platform and
 * location data, and each setter writes into one of the two objects and returns the same instance.
 * Calling a setter twice for the same key overwrites the earlier value.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

import java.util.Currency
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class TransactionRequestImpl(
    appInfo: AppInfo,
    platformInfo: PlatformInfo,
    lastLocation: LocationData?
) : TransactionRequest {

    /**
     * Mutated in place by every setter and serialised by build.
     */
    @JvmField
    val request = JSONObject().apply {
        putSdkInfo(appInfo)
        putPlatformInfo(platformInfo)
        lastLocation?.let { putLastLocation(it) }
    }
    @JvmField
    val references = JSONObject()

    override fun amount(amount: Long): TransactionRequest = apply {
        request.putOpt("AMOUNT", amount)
    }

    override fun gratuityAmount(amount: Long): TransactionRequest = apply {
        references.putOpt("gratuityAmount", amount)
    }

    override fun currency(currency: Currency): TransactionRequest = apply {
        request.putOpt("currency", currency.currencyCode)
    }

    override fun timeZoneOffset(offset: Long): TransactionRequest = apply {
        request.put("TRANSACTION_TIME_GMT_OFFSET", offset)
    }

    override fun readerConnectionType(type: String): TransactionRequest = apply {
        request.put("READER_CONNECTION_TYPE", type)
    }

    /**
     * fold appends the features in list order, so an empty list still puts an empty
     * EMV_PROTOCOL_FEATURES array.
     */
    override fun protocolFeatures(features: List<String>): TransactionRequest = apply {
        request.putOpt(
            "EMV_PROTOCOL_FEATURES",
            features.fold(JSONArray()) { jsonArray, feature -> jsonArray.put(feature) }
        )
    }

    override fun protocolState(state: String): TransactionRequest = apply {
        request.putOpt("EMV_PROTOCOL_STATE", state)
    }

    override fun context(context: String): TransactionRequest = apply {
        request.put("CONVERSATION_CONTEXT", context)
    }

    @Throws(JSONException::class)
    override fun swipeData(data: ByteArray): TransactionRequest = apply {
        request.putBuffer("SWIPE_DATA", data)
    }

    override fun identifier(identifier: String): TransactionRequest = apply {
        request.put("READER_IDENTIFIER", identifier)
    }

    /**
     * Stored in references rather than request, so it appears in the output only under REFERENCES
     * once build runs.
     */
    override fun localId(id: UUID): TransactionRequest = apply {
        references.put("localUUID", id.toString())
    }

    /**
     * The reference writes its own keys directly into the shared references object through
     * packToObject.
     */
    override fun reference(reference: TransactionReference): TransactionRequest = apply {
        reference.packToObject(references)
    }

    override fun descriptors(responses: List<ByteArray>): TransactionRequest = apply {
        // Descriptors are concatenated into one byte array before encoding, so [01 02] and [03]
        // become [01 02 03]. RESPONSE_PAYLOADS below instead passes the list to putBuffer as it
        // is.
        request.putBuffer("DESCRIPTORS_RESPONSE", responses.fold(byteArrayOf()) { acc, it -> acc + it })
    }

    override fun responses(responses: List<ByteArray>): TransactionRequest = apply {
        request.putBuffer("RESPONSE_PAYLOADS", responses)
    }

    override fun paymentProperties(paymentProperties: ReaderPaymentProperties): TransactionRequest = apply {
        // A null or empty tier id leaves PAYEE_PRICING_TIER_ID out of the request entirely.
        paymentProperties.payeePricingTierId?.takeIf { it.isNotEmpty() }?.let { request.put("PAYEE_PRICING_TIER_ID", paymentProperties.payeePricingTierId) }
    }

    override fun installments(installments: Int, cardType: CardType): TransactionRequest = apply {
        // NR_INSTALLMENTS is sent only above one: a value of 3 puts 3, while 1 or 0 puts nothing.
        if (installments > 1) {
            request.putOpt("NR_INSTALLMENTS", installments)
        }
        // Only Debit and Credit set ACCOUNT_TYPE; any other card type leaves the key unset.
        when (cardType) {
            CardType.Debit -> {
                request.put("ACCOUNT_TYPE", "DEBIT")
            }
            CardType.Credit -> {
                request.put("ACCOUNT_TYPE", "CREDIT")
            }
            else -> {
                // no account type is sent
            }
        }
    }

    override fun build(): String {
        // references is put again on every call, so fields set after an earlier build still appear
        // in the next output.
        request.put("REFERENCES", references)
        return request.toString()
    }
}
