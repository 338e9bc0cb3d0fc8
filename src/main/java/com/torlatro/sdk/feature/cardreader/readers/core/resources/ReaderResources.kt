/*
 * Pairs a reader's display name string id with its image drawable id, both Android resource ids.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal interface ReaderResources {
    @get:StringRes
    val textModelName: Int

    @get:DrawableRes
    val image: Int
}
