/*
 * Supplies the Terminal 2 reader's name and image resource ids, reusing the Touch V1 string and
 * drawable.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsTerminal2ReaderResources: ReaderResources {
    override val textModelName: Int get() = R.string.card_reader_datecs_touch_V1
    override val image: Int get() = R.drawable.card_reader_datecs_touch
}
