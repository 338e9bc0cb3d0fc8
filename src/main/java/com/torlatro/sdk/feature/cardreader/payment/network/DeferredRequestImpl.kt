/*
 * Collects a request in two JSONObjects: request holds the top-level fields and references holds
 * reference data from references() and gratuityAmount(). Every setter mutates in place and returns
 * the same instance, so a repeated call for one key overwrites the earlier value. build() nests
 * references under its key and serializes request.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import org.json.JSONObject
import kotlin.math.abs

internal class DeferredRequestImpl : DeferredRequest {
    @JvmField
    val request = JSONObject()

    @JvmField
    val references = JSONObject()

    /**
     * Serializes only references, without any of the top-level request fields.
     */
    override fun getReferencesString(): String = references.toString()

    /**
     * The amount goes into references, not request, and is nested only when build() runs.
     */
    override fun gratuityAmount(amount: Long): DeferredRequest = apply {
        references
            .putOpt("gratuityAmount", amount)
    }

    override fun amount(amount: Long): DeferredRequest = apply {
        request
            .put(KEY_OFFLINE_TX_AMOUNT, amount)
    }

    override fun location(lastLocation: LocationData?): DeferredRequest = apply {
        // A null location, or one that toJSON rejects, passes null to put, and org.json then
        // removes the key.
        request
            .put(KEY_OFFLINE_LOCATION, lastLocation?.let { toJSON(it) })
    }

    // Returns null for an unset (0, 0) or out-of-range position
    fun toJSON(location: LocationData): JSONObject? {
        // Example: (0.0, 0.0) returns null, but (0.0, 1.0) passes this check.
        if (location.latitude == 0.0 && location.longitude == 0.0)
            return null

        // Example: latitude -91 or longitude 181 returns null, while exactly 90 or 180 is kept.
        if ((abs(location.latitude) > 90.0) || (abs(location.longitude) > 180.0))
            return null

        return JSONObject().apply {
            putOpt(KEY_OFFLINE_LOCATION_LATITUDE, location.latitude)
            putOpt(KEY_OFFLINE_LOCATION_LONGITUDE, location.longitude)
            putOpt(KEY_OFFLINE_LOCATION_ACCURACY, location.accuracy)
        }
    }

    override fun userId(userId: String): DeferredRequest = apply {
        request
            .put(KEY_OFFLINE_USER_ID, userId)
    }

    override fun build(): String {
        // References are attached here rather than earlier, so every reference added before
        // build() is included.
        request.put(KEY_OFFLINE_REFERENCES, references)

        return request.toString()
    }

    override fun merchantDeclineReason(declineReason: MerchantDeclineReason): DeferredRequest = apply {
        // Stores the enum constant's name, not its ordinal.
        request.put(KEY_OFFLINE_MERCHANT_DECLINE_REASON, declineReason.name)
    }

    override fun referenceNumber(referenceNumber: String): DeferredRequest = apply {
        request.put(KEY_OFFLINE_REFERENCE_NUMBER, referenceNumber)
    }

    override fun merchantApproved(approved: Boolean): DeferredRequest = apply {
        request.put(KEY_OFFLINE_MERCHANT_APPROVED, approved)
    }

    override fun references(reference: TransactionReference): DeferredRequest = apply {
        // Passes the references object to the reference, which writes its own fields into it.
        reference.packToObject(references)
    }

    override fun descriptor(descriptors: List<ByteArray>): DeferredRequest = apply {
        // Joins all chunks in list order into one array, so an empty list gives an empty array.
        request.putBuffer(KEY_OFFLINE_DESCRIPTOR, descriptors.fold(ByteArray(0)) { result, next -> result + next })
    }

    override fun event(responses: List<ByteArray>): DeferredRequest {
        // Joins the chunks the same way as descriptor(), only without apply.
        request.putBuffer(KEY_OFFLINE_EVENT, responses.fold(ByteArray(0)) { result, next -> result + next })

        return this
    }

    override fun localTransactionId(localTransactionId: String): DeferredRequest = apply {
        request.put(KEY_OFFLINE_TRANSACTION_ID, localTransactionId)
    }
}
