/*
 * Supplies the white V2 reader's resource ids, which toReaderResources also returns for any colour
 * besides Black and Ocean.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV2WhiteResources: ReaderResources {
    override val textModelName: Int get() = R.string.card_reader_datecs_V2
    override val image: Int get() = R.drawable.card_reader_datecs_v2_white
}
