/*
 * Factory that hides the implementation behind the repository interface and forwards the UAT flag.
 */
package com.torlatro.sdk.feature.cardreader.readers.network

internal fun createReaderServiceUrlRepository(
    isUat: Boolean
): ReaderServiceUrlRepository = ReaderServiceUrlRepositoryImpl(isUat = isUat)
