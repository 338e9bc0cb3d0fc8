/*
 * Reads the image and style choices from a styled attribute array into mutable fields, with
 * DEFAULT as the style fallback, then recycles the array.
 */
package com.zalsavel.ui.components.illustration

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

data class OttoIllustrationAttr(val attrsTypedArray: TypedArray) {
    var style: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT

    var image: OttoIllustrationImages? = null

    init {
        try {
            val imageIndex = attrsTypedArray.getInt(R.styleable.OttoIllustration_i_image, -1)
            image = OttoIllustrationImages.findByValue(imageIndex)
            val styleIndex = attrsTypedArray.getInt(
                R.styleable.OttoIllustration_i_styles,
                OttoIllustrationStyles.DEFAULT.value
            )
            style = OttoIllustrationStyles.findByValue(styleIndex)
        } finally {
            // Runs in finally, so the array is recycled even if a lookup throws; attrsTypedArray
            // must not be read after construction.
            attrsTypedArray.recycle()
        }
    }

}
