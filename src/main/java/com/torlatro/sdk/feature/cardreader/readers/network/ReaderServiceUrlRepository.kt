/*
 * Declares the single lookup for the reader configuration network service.
 */
package com.torlatro.sdk.feature.cardreader.readers.network

import com.torlatro.sdk.commons.network.Service

internal interface ReaderServiceUrlRepository {
    fun configurationService(): Service
}
