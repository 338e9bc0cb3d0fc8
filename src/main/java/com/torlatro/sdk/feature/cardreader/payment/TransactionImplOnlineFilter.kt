/*
 * Keeps only the readers whose isOnline flag is true.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal object TransactionImplOnlineFilter : Function1<AvailableReader, Boolean> {
    override fun invoke(reader: AvailableReader): Boolean = reader.isOnline
}
