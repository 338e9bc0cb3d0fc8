/*
 * Holds a transaction reference as an optional id plus a string map, with value equality, JSON
 * packing and Parcel round-tripping. writeToParcel writes the id and then the map, and the Parcel
 * constructor reads them back in that same order. prepareMagnesClientId copies the map into a new
 * instance with one added key and leaves this one unchanged.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

internal class TransactionReferenceImpl(
    override val id: String?,
    @JvmField val data: Map<String, String>
) : TransactionReference() {

    @Suppress("UNCHECKED_CAST")
    constructor(source: Parcel) : this(
        source.readString(),
        source.readHashMap(ClassLoader.getSystemClassLoader()) as Map<String, String>
    )

    /**
     * Sizes are compared first, so the final check only needs to confirm that each entry here
     * appears with an equal value in the other map.
     */
    override fun equals(other: Any?): Boolean  = when {
        this === other -> true
        other !is TransactionReferenceImpl -> false
        data.size != other.data.size -> false
        id != other.id -> false
        else -> data.all { other.data.contains(it.key) && it.value == other.data[it.key] }
    }

    override operator fun get(key: String): String? = data[key]

    /**
     * A null id contributes 0, because Kotlin's hashCode on a null receiver returns 0.
     */
    override fun hashCode(): Int =
        (id.hashCode() * 31) + data.hashCode()

    internal override fun packToObject(obj: JSONObject): Unit = obj.run {
        // putOpt skips a null id. Data entries are written afterwards, so a data key named
        // apiReference would replace the id in the JSON.
        putOpt("apiReference", id)
        data.forEach { putOpt(it.key, it.value) }
    }

    internal override fun prepareInternal(payload: TransactionApprovedPayload): TransactionReference {
        return this
    }

    internal override fun prepareMagnesClientId(magnesClientId: String): TransactionReference {
        val data = data.toMutableMap()
        data["magnesPaypalClientMetaDataId"] = magnesClientId
        return TransactionReferenceImpl(id, data)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeMap(data)
    }

    override fun describeContents(): Int = 0

    /**
     * A null parcel yields null instead of an instance.
     */
    companion object CREATOR : Parcelable.Creator<TransactionReferenceImpl> {
        override fun createFromParcel(parcel: Parcel?): TransactionReferenceImpl? =
            parcel?.let { TransactionReferenceImpl(it) }

        override fun newArray(size: Int) = arrayOfNulls<TransactionReferenceImpl>(size)
    }
}
