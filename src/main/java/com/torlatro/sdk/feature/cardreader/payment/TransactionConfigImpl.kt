/*
 * Implements TransactionConfig with plain properties, and the descriptors type narrows to a
 * non-null list.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient

internal class TransactionConfigImpl(
    override val context: String,
    override val descriptors: List<ByteArray>,
    override val method: PaymentMethod,
    override val networkClient: NetworkClient
) : TransactionConfig() {
    /**
     * The new instance shares the same descriptors list, method and network client references, and
     * only context differs.
     */
    override fun mutate(context: String): TransactionConfig = TransactionConfigImpl(context, descriptors, method, networkClient)
}
