/*
 * Supplies the black V2 reader's resource ids; its name string is shared with the Ocean and white
 * V2 objects.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV2BlackResources: ReaderResources {
    override val textModelName: Int get() = R.string.card_reader_datecs_V2
    override val image: Int get() = R.drawable.card_reader_datecs_v2_black
}
