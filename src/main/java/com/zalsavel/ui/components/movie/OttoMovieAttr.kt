/*
 * Reads the OttoMovie XML attributes once, at construction, into an optional animation and a
 * style. The typed array is recycled afterwards, even if reading it throws.
 */
package com.zalsavel.ui.components.movie

import android.content.res.TypedArray
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.torlatro.internallibgenerator.R

data class OttoMovieAttr(
    val attrsTypedArray: TypedArray
) {

    var anim: OttoMovieAnimations? = null

    var style: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT

    init {
        attrsTypedArray.apply {
            try {
                anim =
                    OttoMovieAnimations.findByValue(getInt(R.styleable.OttoMovie_m_anim, -1))
                style = OttoIllustrationStyles.findByValue(
                    getInt(
                        R.styleable.OttoMovie_m_styles, OttoIllustrationStyles.DEFAULT.ordinal
                    )
                )
            } finally {
                // The array cannot be used after this, so attrsTypedArray must not be read later.
                recycle()
            }
        }
    }

}
