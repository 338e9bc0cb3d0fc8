/*
 * Copies each OttoListItemComponent XML attribute into a property in one pass, inside try/finally
 * so the TypedArray is recycled even if a read throws. Int attributes for type, mode, alignment
 * and icon size go through each enum's findByValue, which maps unknown values to a default. Type,
 * horizontal mode and leading alignment are vars that can change after reading; all other
 * properties are fixed.
 */
package com.zalsavel.ui.components.listitem

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

/**
 * Reads the OttoListItemComponent styleable once and recycles the array. Unset colours are 0 and
 * unset text appearances and custom layouts are null, which the component's setters skip.
 */
class OttoListItemComponentAttributes(typedArray: TypedArray) {
    /**
     * Unset or unknown li_type values both give STATIC.
     */
    var listItemType: ListItemTypes
    /**
     * Unset or unknown values give DEFAULT.
     */
    var listItemHorizontalMode: ListItemHorizontalModes
    /**
     * Defaults to CENTER, unlike the other enums, whose default is the 0 entry.
     */
    var listItemLeadingContainerAlignment: ListItemLeadingContainerAlignment
    /**
     * False unless li_duplicateParentStates is set to true.
     */
    val isAllDuplicatedParentStates: Boolean
    /**
     * 0f when li_leadingHorizontalWeight is unset.
     */
    val leadingHorizontalWeight: Float
    /**
     * Unset or unknown values give SMALL.
     */
    val listItemLeadingIconSize: ListItemIconSize
    /**
     * Stays 0 when unset, unlike the nullable resource() properties.
     */
    val leadingIconDrawableResId: Int
    /**
     * Holds the colour value getColor returns; an unset tint and a fully transparent black colour
     * both read as 0.
     */
    val leadingIconDrawableTintResColor: Int
    val trailingIconDrawableResId: Int
    /**
     * Same colour reading as the leading tint, 0 when unset.
     */
    val trailingIconDrawableTintResColor: Int
    /**
     * getString gives null when li_leadingText is unset.
     */
    val leadingText: String?
    val leadingTextResColor: Int
    /**
     * Null when unset; the primary, secondary and trailing texts below follow the same rule.
     */
    val leadingPrimaryText: String?
    val leadingPrimaryTextAppearance: Int?
    val leadingPrimaryTextResColor: Int
    /**
     * resource() turns the 0 id into null.
     */
    val leadingPrimaryCustomLayout: Int?
    val leadingSecondaryText: String?
    val leadingSecondaryTextAppearance: Int?
    val leadingSecondaryTextResColor: Int
    /**
     * Read through resource(), so an absent layout is null.
     */
    val leadingSecondaryCustomLayout: Int?
    val trailingPrimaryText: String?
    val trailingPrimaryTextAppearance: Int?
    val trailingPrimaryTextResColor: Int
    /**
     * Read through resource(), so an absent layout is null.
     */
    val trailingPrimaryCustomLayout: Int?
    val trailingSecondaryText: String?
    val trailingSecondaryTextAppearance: Int?
    val trailingSecondaryTextResColor: Int
    /**
     * Read through resource(), so an absent layout is null.
     */
    val trailingSecondaryCustomLayout: Int?
    val leadingIconContentDescription: String?
    val leadingTextContentDescription: String?
    val leadingPrimaryTextContentDescription: String?
    val leadingSecondaryTextContentDescription: String?
    val trailingPrimaryTextContentDescription: String?
    val trailingSecondaryTextContentDescription: String?
    val trailingIconContentDescription: String?
    val listItemGroupContentDescription: String?

    init {
        // finally recycles the array whether or not every read succeeds.
        try {
            typedArray.apply {
                // getResourceId returns the 0 default when the attribute is absent, and takeIf
                // turns that into null.
                fun resource(index: Int): Int? = getResourceId(index, 0).takeIf { it != 0 }
                // Default 0 maps to STATIC.
                listItemType = ListItemTypes.findByValue(getInt(R.styleable.OttoListItemComponent_li_type, 0))
                listItemHorizontalMode =
                    ListItemHorizontalModes.findByValue(getInt(R.styleable.OttoListItemComponent_li_horizontalMode, 0))
                // Default 1 maps to CENTER.
                listItemLeadingContainerAlignment = ListItemLeadingContainerAlignment.findByValue(
                    getInt(R.styleable.OttoListItemComponent_li_leadingContainerAlignment, 1)
                )
                // Stored as isAllDuplicatedParentStates, false when unset.
                isAllDuplicatedParentStates = getBoolean(R.styleable.OttoListItemComponent_li_duplicateParentStates, false)
                // Read as a float, 0f when unset.
                leadingHorizontalWeight = getFloat(R.styleable.OttoListItemComponent_li_leadingHorizontalWeight, 0f)
                listItemLeadingIconSize =
                    ListItemIconSize.findByValue(getInt(R.styleable.OttoListItemComponent_li_leadingIconSize, 0))
                // Plain getResourceId keeps 0 here, not null.
                leadingIconDrawableResId = getResourceId(R.styleable.OttoListItemComponent_li_leadingIcon, 0)
                // Default 0 when li_leadingIconTint is unset.
                leadingIconDrawableTintResColor = getColor(R.styleable.OttoListItemComponent_li_leadingIconTint, 0)
                trailingIconDrawableResId = getResourceId(R.styleable.OttoListItemComponent_li_trailingIcon, 0)
                trailingIconDrawableTintResColor = getColor(R.styleable.OttoListItemComponent_li_trailingIconTint, 0)
                // Null when li_leadingText is unset.
                leadingText = getString(R.styleable.OttoListItemComponent_li_leadingText)
                leadingTextResColor = getColor(R.styleable.OttoListItemComponent_li_leadingTextColor, 0)
                leadingPrimaryText = getString(R.styleable.OttoListItemComponent_li_leadingPrimaryText)
                // Null rather than 0 when no appearance is set.
                leadingPrimaryTextAppearance = resource(R.styleable.OttoListItemComponent_li_leadingPrimaryTextAppearance)
                leadingPrimaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_leadingPrimaryTextColor, 0)
                // Null rather than 0 when no custom layout is set.
                leadingPrimaryCustomLayout = resource(R.styleable.OttoListItemComponent_li_leadingPrimaryCustomLayout)
                leadingSecondaryText = getString(R.styleable.OttoListItemComponent_li_leadingSecondaryText)
                leadingSecondaryTextAppearance = resource(R.styleable.OttoListItemComponent_li_leadingSecondaryTextAppearance)
                leadingSecondaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_leadingSecondaryTextColor, 0)
                leadingSecondaryCustomLayout = resource(R.styleable.OttoListItemComponent_li_leadingSecondaryCustomLayout)
                trailingPrimaryText = getString(R.styleable.OttoListItemComponent_li_trailingPrimaryText)
                trailingPrimaryTextAppearance = resource(R.styleable.OttoListItemComponent_li_trailingPrimaryTextAppearance)
                trailingPrimaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_trailingPrimaryTextColor, 0)
                trailingPrimaryCustomLayout = resource(R.styleable.OttoListItemComponent_li_trailingPrimaryCustomLayout)
                trailingSecondaryText = getString(R.styleable.OttoListItemComponent_li_trailingSecondaryText)
                trailingSecondaryTextAppearance = resource(R.styleable.OttoListItemComponent_li_trailingSecondaryTextAppearance)
                trailingSecondaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_trailingSecondaryTextColor, 0)
                trailingSecondaryCustomLayout = resource(R.styleable.OttoListItemComponent_li_trailingSecondaryCustomLayout)
                // All content descriptions from here on are null when unset.
                leadingIconContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingIconContentDescription)
                leadingTextContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingTextContentDescription)
                leadingPrimaryTextContentDescription =
                    getString(R.styleable.OttoListItemComponent_li_leadingPrimaryTextContentDescription)
                leadingSecondaryTextContentDescription =
                    getString(R.styleable.OttoListItemComponent_li_leadingSecondaryTextContentDescription)
                trailingPrimaryTextContentDescription =
                    getString(R.styleable.OttoListItemComponent_li_trailingPrimaryTextContentDescription)
                trailingSecondaryTextContentDescription =
                    getString(R.styleable.OttoListItemComponent_li_trailingSecondaryTextContentDescription)
                trailingIconContentDescription = getString(R.styleable.OttoListItemComponent_li_trailingIconContentDescription)
                // The group description is read last, null when unset.
                listItemGroupContentDescription = getString(R.styleable.OttoListItemComponent_li_groupContentDescription)
            }
        } finally {
            // After recycle the array must not be read again; every property is already copied
            // out.
            typedArray.recycle()
        }
    }
}
