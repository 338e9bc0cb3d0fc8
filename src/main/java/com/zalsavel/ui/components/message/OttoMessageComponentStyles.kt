/*
 * Maps each msg_style value to the background, default icon and icon colour a message banner uses,
 * keyed by an explicit int rather than by the ordinal.
 */
package com.zalsavel.ui.components.message

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.torlatro.internallibgenerator.R

/** The m_style attribute's values: the banner background, its default icon and the icon colour. */
enum class OttoMessageComponentStyles(
    val value: Int,
    @DrawableRes val background: Int,
    @DrawableRes val defaultLeadingIcon: Int,
    @ColorRes val iconColor: Int
) {
    /**
     * DEFAULT, INFO and WARNING share the warning icon and differ only in background and colour.
     */
    DEFAULT(0, R.drawable.background_corner_radius_medium_default, R.drawable.otto_icon_circles_warning_s, R.color.iconDefault),
    INFO(1, R.drawable.background_corner_radius_medium_info, R.drawable.otto_icon_circles_warning_s, R.color.iconInfo),
    SUCCESS(2, R.drawable.background_corner_radius_medium_success, R.drawable.otto_icon_circles_circle_tick_s, R.color.iconSuccessSmall),
    WARNING(3, R.drawable.background_corner_radius_medium_warning, R.drawable.otto_icon_circles_warning_s, R.color.iconWarningSmall),
    ERROR(4, R.drawable.background_corner_radius_medium_error, R.drawable.otto_icon_symbols_error_s, R.color.iconErrorSmall);

    companion object {
        /**
         * A linear search on value; anything unmatched, such as 5 or -1, gives DEFAULT, so a bad
         * XML value still renders.
         */
        fun findByValue(value: Int): OttoMessageComponentStyles = values().find { it.value == value } ?: DEFAULT
    }
}
