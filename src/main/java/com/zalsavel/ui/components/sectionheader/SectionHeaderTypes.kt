package com.zalsavel.ui.components.sectionheader

enum class SectionHeaderTypes(val value: Int) {
  // Title2 text appearance
  DEFAULT(0),
  // LargeBold text appearance
  SMALL(1);

  companion object {
    /**
     * Unknown values, e.g. 5, fall back to DEFAULT instead of throwing.
     */
    fun findByValue(value: Int) = values().find { it.value == value } ?: DEFAULT
  }
}
