/*
 * Supplies the V1 reader's model name string and image drawable; toReaderResources never picks a
 * colour variant for it.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV1Resources: ReaderResources {
    override val textModelName: Int get() = R.string.card_reader_datecs_V1
    override val image: Int get() = R.drawable.card_reader_datecs_v1
}
