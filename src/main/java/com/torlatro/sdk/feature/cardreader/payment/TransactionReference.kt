package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import org.json.JSONObject

/**
 * The host's reference of a payment: an [id] (sent as "apiReference") and free key/value data,
 * carried to the backend in the REFERENCES object and returned with the result.
 */
abstract class TransactionReference : Parcelable {

    abstract val id: String?

    abstract operator fun get(key: String): String?

    internal abstract fun packToObject(obj: JSONObject)

    internal abstract fun prepareInternal(payload: TransactionApprovedPayload): TransactionReference

    internal abstract fun prepareMagnesClientId(magnesClientId: String): TransactionReference

    /**
     * Builds a reference for a payment. The id is at most 128 characters, the reserved keys the
     * SDK writes itself cannot be set, and the packed reference is at most 4096 characters.
     */
    class Builder(private val id: String) {
        private val data = LinkedHashMap<String, String>()

        fun addData(key: String, value: String): Builder = apply {
            require(key !in RESERVED_KEYS) { "Key $key is reserved" }
            data[key] = value
        }

        fun build(): TransactionReference {
            require(id.length <= MAX_API_REFERENCE_SIZE) { "Reference id longer than $MAX_API_REFERENCE_SIZE" }
            return TransactionReferenceImpl(id, data.toMap()).also {
                val size = JSONObject().apply { it.packToObject(this) }.toString().length
                require(size <= MAX_REFERENCE_SIZE) { "Reference longer than $MAX_REFERENCE_SIZE" }
            }
        }
    }

    companion object {
        /** Reads a reference packed by [packToObject]: "apiReference" is the id, every other key is data. */
        @JvmStatic
        fun fromJSON(obj: JSONObject): TransactionReference {
            val data = LinkedHashMap<String, String>()
            obj.keys().forEach { key -> if (key != "apiReference") data[key] = obj.get(key).toString() }
            return TransactionReferenceImpl(obj.optString("apiReference").takeIf { obj.has("apiReference") }, data)
        }
    }
}
