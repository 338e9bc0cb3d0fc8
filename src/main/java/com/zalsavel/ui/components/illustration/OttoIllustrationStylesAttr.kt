package com.zalsavel.ui.components.illustration

import android.content.res.TypedArray
import androidx.annotation.ColorRes
import com.torlatro.internallibgenerator.R

/** The colour resources an illustration style gives its fill, shadow and outlines; the array is recycled. */
class OttoIllustrationStylesAttr(typedArray: TypedArray) {
    @ColorRes val colorKeyFill: Int
    @ColorRes val colorKeyShadow: Int
    @ColorRes val colorKeyOutLines: Int

    init {
        try {
            colorKeyFill = typedArray.getResourceId(R.styleable.OttoIllustrationImage_colorKeyFill, 0)
            colorKeyShadow = typedArray.getResourceId(R.styleable.OttoIllustrationImage_colorKeyShadow, 0)
            colorKeyOutLines = typedArray.getResourceId(R.styleable.OttoIllustrationImage_colorKeyOutLines, 0)
        } finally {
            typedArray.recycle()
        }
    }
}
