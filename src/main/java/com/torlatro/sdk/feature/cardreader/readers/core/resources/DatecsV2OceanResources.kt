/*
 * Supplies the Ocean-coloured V2 reader's resource ids; only its drawable differs from the other
 * V2 colour objects.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV2OceanResources: ReaderResources {
    override val textModelName: Int get() = R.string.card_reader_datecs_V2
    override val image: Int get() = R.drawable.card_reader_datecs_v2_ocean
}
