/*
 * Pairs each illustration style with the integer used in XML attributes and the style resource
 * that OttoIllustration applies as the drawable's theme.
 */
package com.zalsavel.ui.components.illustration

import androidx.annotation.StyleRes
import com.torlatro.internallibgenerator.R

enum class OttoIllustrationStyles(
    val value: Int,
    @StyleRes val styleRes: Int
) {
    DEFAULT(0, R.style.OttoIllustrationImageColorKeysStyle_Default),
    MAGNETIC(1, R.style.OttoIllustrationImageColorKeysStyle_Magnetic),
    LILAC(2, R.style.OttoIllustrationImageColorKeysStyle_Lilac),
    TURMERIC(3, R.style.OttoIllustrationImageColorKeysStyle_Turmeric),
    MINT(4, R.style.OttoIllustrationImageColorKeysStyle_Mint),
    SALMON(5, R.style.OttoIllustrationImageColorKeysStyle_Salmon);

    companion object {
        /**
         * Scans the six entries in order: 3 gives TURMERIC, while -1 or 6 gives DEFAULT, so the
         * result is never null.
         */
        fun findByValue(value: Int): OttoIllustrationStyles =
            values().firstOrNull { it -> it.value == value } ?: DEFAULT
    }
}
