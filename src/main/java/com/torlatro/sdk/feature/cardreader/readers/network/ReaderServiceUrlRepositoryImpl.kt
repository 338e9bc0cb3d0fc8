/*
 * Chooses the reader configuration service from a UAT flag fixed at construction; the flag never
 * changes afterward.
 */
package com.torlatro.sdk.feature.cardreader.readers.network

import com.torlatro.sdk.commons.network.Service

internal class ReaderServiceUrlRepositoryImpl(
    private val isUat: Boolean
) : ReaderServiceUrlRepository {
    override fun configurationService() =
        if (isUat) Service.CardReaderConfiguration else Service.CardPayment
}
