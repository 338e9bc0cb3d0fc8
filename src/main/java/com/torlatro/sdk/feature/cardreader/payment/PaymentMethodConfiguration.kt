package com.torlatro.sdk.feature.cardreader.payment

import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Amount limits configured for a payment method type.
 *
 * @property type the payment method type.
 * @property currency the currency ISO code.
 * @property minimum the minimum amount.
 * @property maximum the maximum amount.
 */
internal class PaymentMethodConfiguration(
    val type: String,
    val currency: String,
    val minimum: Long,
    val maximum: Long
) {

    /**
     * Field order must match deserialize; writeUTF throws when a string encodes to more than 65535
     * bytes.
     */
    fun serialize(out: DataOutputStream) {
        out.writeUTF(type)
        out.writeUTF(currency)
        out.writeLong(minimum)
        out.writeLong(maximum)
    }

    companion object {
        /**
         * Arguments are evaluated left to right, matching the write order.
         */
        fun deserialize(input: DataInputStream) = PaymentMethodConfiguration(input.readUTF(), input.readUTF(), input.readLong(), input.readLong())
    }

}
