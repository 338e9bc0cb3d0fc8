/*
 * A text view that acts as a section header. On construction it reads its header type from XML
 * attributes and applies it through the setter, which sets minimum height and text appearance. It
 * then adds horizontal padding, the default text colour and vertical centring, and marks itself as
 * an accessibility heading.
 */
package com.zalsavel.ui.components.sectionheader

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat

import com.torlatro.internallibgenerator.R

class OttoSectionHeaderComponent @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

  /**
   * Set by initAttributes and read by initUI, so initAttributes must run first or reading it
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var componentAttributes: OttoSectionHeaderComponentAttributes
  var sectionHeaderType: SectionHeaderTypes = SectionHeaderTypes.DEFAULT
    set(value) {
      // The view's height and text appearance are updated before the backing field is stored.
      when (value) {
        SectionHeaderTypes.SMALL -> {
          minimumHeight = resources.getDimensionPixelSize(R.dimen.grid_6x)
          TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Otto_LargeBold)
        }
        SectionHeaderTypes.DEFAULT -> {
          minimumHeight = resources.getDimensionPixelSize(R.dimen.grid_7x)
          TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Otto_Title2)
        }
      }
      field = value
    }

  init {
    initAttributes(attrs)
    initUI()
  }

  private fun initAttributes(attrs: AttributeSet?) {
    val attributes =
      context.obtainStyledAttributes(attrs, R.styleable.OttoSectionHeaderComponent)
    componentAttributes = OttoSectionHeaderComponentAttributes(attributes)
  }

  private fun initUI() {
    sectionHeaderType = componentAttributes.sectionHeaderTypes
    setDefaultAttributes()
    setAccessibilityHeading()
  }

  private fun setDefaultAttributes() {
    // There is no vertical padding, so the header's height comes from the type's minimum height,
    // with the text centred vertically in it.
    val horizontalPadding = resources.getDimensionPixelSize(R.dimen.grid_2x)
    setPadding(horizontalPadding, 0, horizontalPadding, 0)
    setTextColor(ResourcesCompat.getColor(resources, R.color.textDefault, context.theme))
    gravity = Gravity.CENTER_VERTICAL
  }

  private fun setAccessibilityHeading() {
    // API 28 and later set the heading flag directly; older versions go through ViewCompat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      isAccessibilityHeading = true
    } else {
      ViewCompat.setAccessibilityHeading(this, true)
    }
  }
}
