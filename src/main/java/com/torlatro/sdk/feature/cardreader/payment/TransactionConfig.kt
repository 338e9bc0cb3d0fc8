/*
 * Holds per-transaction settings behind a sealed class with internal members. It is built through
 * a companion invoke, so callers write TransactionConfig(...) like a constructor and get a
 * TransactionConfigImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient

sealed class TransactionConfig {

    internal abstract val context: String

    /**
     * Nullable here, though the factory below only accepts a non-null list.
     */
    internal abstract val descriptors: List<ByteArray>?

    internal abstract val method: PaymentMethod

    internal abstract val networkClient: NetworkClient

    // Returns a copy of this config with the given context
    internal abstract fun mutate(context: String): TransactionConfig

    companion object {
        @JvmStatic
        internal operator fun invoke(
            context: String,
            descriptors: List<ByteArray>,
            method: PaymentMethod,
            networkClient: NetworkClient
        ): TransactionConfig = TransactionConfigImpl(context, descriptors, method, networkClient)
    }
}
