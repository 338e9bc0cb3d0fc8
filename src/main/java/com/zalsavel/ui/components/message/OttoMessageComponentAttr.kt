/*
 * Turns an OttoMessageComponent XML declaration into typed fields that a view can read once the
 * array is gone. The msg_type and msg_style ints become enums, and unknown values fall back to the
 * first entry. The chosen style supplies the leading icon when none is declared. Text and
 * content-description attributes stay null when absent, and dismissible defaults to false.
 */
package com.zalsavel.ui.components.message

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

/** Reads the OttoMessageComponent styleable once and recycles the array. */
class OttoMessageComponentAttr(attrsTypedArray: TypedArray) {
    var messageType: OttoMessageComponentTypes
    var messageStyle: OttoMessageComponentStyles
    val leadingMessageIconDrawableResId: Int
    val leadingMessageIconDrawableTintResColor: Int
    val messageTitleText: String?
    val messageDescriptionText: String?
    val dismissible: Boolean
    val messageLinkBtnText: String?
    val leadingMessageIconContentDescription: String?
    val trailingMessageIconContentDescription: String?
    val messageTitleContentDescription: String?
    val messageDescriptionContentDescription: String?
    val messageLinkBtnContentDescription: String?
    val groupDescriptionContentDescription: String?

    init {
        try {
            attrsTypedArray.apply {
                // 0 maps to STATIC, and so does any value without an entry, such as 7.
                messageType = OttoMessageComponentTypes.findByValue(getInt(R.styleable.OttoMessageComponent_msg_type, 0))
                // Must be read before the leading icon, because the icon's default comes from the
                // style.
                messageStyle = OttoMessageComponentStyles.findByValue(getInt(R.styleable.OttoMessageComponent_msg_style, 0))
                // With msg_style 2 and no msg_leadingIcon this resolves to SUCCESS's tick icon; a
                // declared icon always takes precedence.
                leadingMessageIconDrawableResId =
                    getResourceId(R.styleable.OttoMessageComponent_msg_leadingIcon, messageStyle.defaultLeadingIcon)
                // A colour value, not a resource id, and 0 when the attribute is unset.
                leadingMessageIconDrawableTintResColor = getColor(R.styleable.OttoMessageComponent_msg_leadingIconTint, 0)
                messageTitleText = getString(R.styleable.OttoMessageComponent_msg_titleText)
                messageDescriptionText = getString(R.styleable.OttoMessageComponent_msg_descriptionText)
                dismissible = getBoolean(R.styleable.OttoMessageComponent_msg_dismissible, false)
                messageLinkBtnText = getString(R.styleable.OttoMessageComponent_msg_linkButtonText)
                leadingMessageIconContentDescription = getString(R.styleable.OttoMessageComponent_msg_leadingIconContentDescription)
                trailingMessageIconContentDescription = getString(R.styleable.OttoMessageComponent_msg_trailingIconContentDescription)
                messageTitleContentDescription = getString(R.styleable.OttoMessageComponent_msg_titleContentDescription)
                messageDescriptionContentDescription = getString(R.styleable.OttoMessageComponent_msg_descriptionContentDescription)
                messageLinkBtnContentDescription = getString(R.styleable.OttoMessageComponent_msg_linkButtonContentDescription)
                groupDescriptionContentDescription = getString(R.styleable.OttoMessageComponent_msg_groupContentDescription)
            }
        } finally {
            // Runs even when a read throws, so the array is recycled either way; the fields must
            // hold everything needed afterwards.
            attrsTypedArray.recycle()
        }
    }
}
