/*
 * Maps each available reader to its tag string.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal object TransactionImplTagMapper : Function1<AvailableReader, String> {
    override fun invoke(reader: AvailableReader): String = reader.tag
}
