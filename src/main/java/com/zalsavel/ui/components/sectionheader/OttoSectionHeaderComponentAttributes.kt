/*
 * Turns the sh_type attribute into a SectionHeaderTypes, using DEFAULT when it is missing or
 * unknown, and then recycles the typed array.
 */
package com.zalsavel.ui.components.sectionheader

import android.content.res.TypedArray

import com.torlatro.internallibgenerator.R

data class OttoSectionHeaderComponentAttributes(
  val attrsTypedArray: TypedArray
) {
  var sectionHeaderTypes: SectionHeaderTypes = SectionHeaderTypes.DEFAULT

  init {
    try {
      sectionHeaderTypes = SectionHeaderTypes.findByValue(
        attrsTypedArray.getInt(
          R.styleable.OttoSectionHeaderComponent_sh_type,
          SectionHeaderTypes.DEFAULT.value
        )
      )
    } finally {
      // This runs even if reading fails, and the array must not be read afterwards.
      attrsTypedArray.recycle()
    }
  }
}
