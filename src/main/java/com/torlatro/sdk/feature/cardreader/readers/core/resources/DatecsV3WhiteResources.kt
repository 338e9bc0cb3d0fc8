/*
 * Supplies the white V3 reader's resource ids, which toReaderResources returns for every colour
 * except Black.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV3WhiteResources: ReaderResources {
    override val textModelName: Int get() = R.string.card_reader_datecs_V3
    override val image: Int get() = R.drawable.card_reader_datecs_v3_white
}
