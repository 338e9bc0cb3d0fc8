/*
 * Lists the display order of high-contrast options and the frames they fill, paired by index.
 * CARD_FRAMES needs at least as many entries as HIGH_CONTRAST_MODES.
 */
@file:JvmName("AccessibilityHighContrastSelectorFragmentKt")

package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.ui.R

internal val HIGH_CONTRAST_MODES = listOf(
    HighContrastModeType.HighContrastWhiteOnBlack,
    HighContrastModeType.HighContrastBlackOnYellow,
    HighContrastModeType.HighContrastBlackOnWhite,
    HighContrastModeType.HighContrastWhiteOnBlue,
)

internal val CARD_FRAMES = listOf(
    R.id.frame_a11y_1,
    R.id.frame_a11y_2,
    R.id.frame_a11y_3,
    R.id.frame_a11y_4,
)
