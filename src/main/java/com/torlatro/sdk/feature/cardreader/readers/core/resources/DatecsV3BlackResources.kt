/*
 * Supplies the black V3 reader's resource ids; its name string is shared with the white V3 object.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV3BlackResources: ReaderResources {
    override val textModelName: Int get() = R.string.card_reader_datecs_V3
    override val image: Int get() = R.drawable.card_reader_datecs_v3_black
}
