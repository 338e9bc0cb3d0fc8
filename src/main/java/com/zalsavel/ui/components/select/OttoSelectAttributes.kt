/*
 * Turns the OttoSelect XML attributes into typed fields for the select view. Flags default to
 * false, texts and content descriptions are null when absent, and sc_type is mapped to an
 * OttoSelectType by position.
 */
package com.zalsavel.ui.components.select

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

/** Reads the OttoSelect styleable once and recycles the array. */
class OttoSelectAttributes(typedArray: TypedArray) {
    val isSmall: Boolean
    val hintText: String?
    val isDisabled: Boolean
    val requestFocus: Boolean
    val helperText: String?
    val placeHolderText: String?
    val selectType: OttoSelectType
    val multiCtaText: String?
    val contentDescription: String?
    val navigationIconContentDescription: String?
    val ctaContentDescription: String?

    init {
        try {
            typedArray.apply {
                isSmall = getBoolean(R.styleable.OttoSelect_sc_useSmall, false)
                hintText = getString(R.styleable.OttoSelect_sc_label)
                isDisabled = getBoolean(R.styleable.OttoSelect_sc_disabled, false)
                requestFocus = getBoolean(R.styleable.OttoSelect_sc_requestFocus, false)
                helperText = getString(R.styleable.OttoSelect_sc_helperText)
                placeHolderText = getString(R.styleable.OttoSelect_sc_placeHolderText)
                // 0 is SINGLE, and out-of-range values also give SINGLE.
                selectType = OttoSelectType.findByValue(getInt(R.styleable.OttoSelect_sc_type, 0))
                multiCtaText = getString(R.styleable.OttoSelect_sc_multiCtaTitle)
                contentDescription = getString(R.styleable.OttoSelect_sc_contentDescription)
                navigationIconContentDescription = getString(R.styleable.OttoSelect_sc_navigationIconContentDescription)
                ctaContentDescription = getString(R.styleable.OttoSelect_sc_ctaContentDescription)
            }
        } finally {
            // Recycled even if a read throws; the fields are the only values kept afterwards.
            typedArray.recycle()
        }
    }
}
