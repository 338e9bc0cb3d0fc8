/*
 * Parts of the cached image file name built by the repository.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

internal const val FILE_NAME_PREFIX = "v3_tipping_settings"

internal const val IMAGE_EXT = "png"

internal const val IMAGE_SIZE = "@2x"
