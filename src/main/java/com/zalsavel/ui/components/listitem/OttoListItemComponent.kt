/*
 * A ConstraintLayout list row that inflates a fixed layout into itself, reads its styled XML
 * attributes into an attributes holder, and pushes each value through the same public setters that
 * callers use later. The row has a leading icon and text block, leading primary and secondary
 * rows, trailing primary and secondary rows, and a trailing icon. The text and custom-layout
 * setters show or hide each row and its enclosing container, then call resetUIAlignment to rebuild
 * the vertical constraints from whichever rows are now visible. The attributes holder is shared
 * state: list type, horizontal mode and leading alignment are stored there and read again by later
 * calls, so it must exist before any setter runs.
 */
package com.zalsavel.ui.components.listitem

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import com.zalsavel.ui.extentions.setSelectableItemBackground
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoListItemComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned once in initAttributes from the init block. Every setter that reads or stores
     * listItemType, the horizontal mode or the leading alignment goes through this object, so
     * touching it before init has run throws UninitializedPropertyAccessException.
     */
    private lateinit var componentAttributes: OttoListItemComponentAttributes
    /**
     * Each of these getters calls findViewById on every access and keeps nothing cached. They only
     * resolve after inflateView has attached the layout's children.
     */
    val leadingContainer: View get() = findViewById(R.id.list_item_leading_container)
    val leadingIconView: ImageView get() = findViewById(R.id.list_item_leading_icon_imageview)
    val leadingTextView: TextView get() = findViewById(R.id.list_item_leading_text_textview)
    val leadingPrimaryTextView: TextView get() = findViewById(R.id.list_item_leading_primary_text_textview)
    val leadingSecondaryTextView: TextView get() = findViewById(R.id.list_item_leading_secondary_text_textview)
    val trailingPrimarySecondaryContainer: View get() = findViewById(R.id.list_item_trailing_primary_secondary_container)
    val trailingPrimaryTextView: TextView get() = findViewById(R.id.list_item_trailing_primary_text_textview)
    val trailingSecondaryTextView: TextView get() = findViewById(R.id.list_item_trailing_secondary_text_textview)
    val trailingIconView: ImageView get() = findViewById(R.id.list_item_trailing_icon_imageview)
    val trailingSecondaryContainer: LinearLayoutCompat get() = findViewById(R.id.list_item_trailing_secondary_container)
    val trailingPrimaryContainer: LinearLayoutCompat get() = findViewById(R.id.list_item_trailing_primary_container)
    val leadingPrimaryContainer: LinearLayoutCompat get() = findViewById(R.id.list_item_leading_primary_container)
    val leadingSecondaryContainer: LinearLayoutCompat get() = findViewById(R.id.list_item_leading_secondary_container)
    val leadingPrimarySecondaryContainer: ConstraintLayout get() = findViewById(R.id.list_item_leading_primary_secondary_container)
    /**
     * These fields are set by the custom-layout setters. A non-null value keeps the matching row
     * container visible even when that row's text is later cleared.
     */
    var leadingSecondaryCustomView: View? = null
    var leadingPrimaryCustomView: View? = null
    var trailingSecondaryCustomView: View? = null
    var trailingPrimaryCustomView: View? = null

    /**
     * The holder is built straight from the TypedArray that obtainStyledAttributes returns. Any
     * reading of individual attributes happens inside that constructor.
     */
    private fun initAttributes(attrs: AttributeSet?) {
        componentAttributes = context
            .obtainStyledAttributes(attrs, R.styleable.OttoListItemComponent).let {
                return@let OttoListItemComponentAttributes(it)
            }
    }

    /**
     * Passing this as the root attaches the layout's children directly to the component, which is
     * what the findViewById getters rely on.
     */
    private fun inflateView(context: Context) {
        inflate(context, R.layout.component_list_item, this)
    }

    /**
     * Order matters here. listItemType is applied first because setTrailingIconDrawable only acts
     * on INTERACTIVE rows. The custom layouts come after their text setters, so an empty attribute
     * text that hides a row is then re-shown by that row's custom layout. The group description is
     * set last, after the per-view descriptions.
     */
    private fun initUI() {
        listItemType = componentAttributes.listItemType
        setAllDuplicateParentStates(componentAttributes.isAllDuplicatedParentStates)
        setListItemHorizontalMode(
            componentAttributes.listItemHorizontalMode,
            componentAttributes.leadingHorizontalWeight
        )
        setLeadingIconSize(componentAttributes.listItemLeadingIconSize)
        setLeadingContainerAlignment(componentAttributes.listItemLeadingContainerAlignment)
        setLeadingIconDrawable(componentAttributes.leadingIconDrawableResId)
        setLeadingIconTint(componentAttributes.leadingIconDrawableTintResColor)
        setLeadingText(componentAttributes.leadingText)
        setLeadingTextColor(componentAttributes.leadingTextResColor)
        setLeadingPrimaryText(componentAttributes.leadingPrimaryText)
        setLeadingPrimaryTexAppearance(componentAttributes.leadingPrimaryTextAppearance)
        setLeadingPrimaryTextColor(componentAttributes.leadingPrimaryTextResColor)
        setLeadingPrimaryCustomLayout(componentAttributes.leadingPrimaryCustomLayout)
        setLeadingSecondaryText(componentAttributes.leadingSecondaryText)
        setLeadingSecondaryTexAppearance(componentAttributes.leadingSecondaryTextAppearance)
        setLeadingSecondaryTextColor(componentAttributes.leadingSecondaryTextResColor)
        setLeadingSecondaryCustomLayout(componentAttributes.leadingSecondaryCustomLayout)
        setTrailingPrimaryText(componentAttributes.trailingPrimaryText)
        setTrailingPrimaryTextColor(componentAttributes.trailingPrimaryTextResColor)
        setTrailingPrimaryTexAppearance(componentAttributes.trailingPrimaryTextAppearance)
        setTrailingPrimaryCustomLayout(componentAttributes.trailingPrimaryCustomLayout)
        setTrailingSecondaryText(componentAttributes.trailingSecondaryText)
        setTrailingSecondaryTextColor(componentAttributes.trailingSecondaryTextResColor)
        setTrailingSecondaryTexAppearance(componentAttributes.trailingSecondaryTextAppearance)
        setTrailingSecondaryCustomLayout(componentAttributes.trailingSecondaryCustomLayout)
        setTrailingIconDrawable(componentAttributes.trailingIconDrawableResId)
        setTrailingIconTint(componentAttributes.trailingIconDrawableTintResColor)
        setLeadingIconContentDescription(componentAttributes.leadingIconContentDescription)
        setLeadingTextContentDescription(componentAttributes.leadingTextContentDescription)
        setLeadingPrimaryTextContentDescription(componentAttributes.leadingPrimaryTextContentDescription)
        setLeadingSecondaryTextContentDescription(componentAttributes.leadingSecondaryTextContentDescription)
        setTrailingPrimaryTextContentDescription(componentAttributes.trailingPrimaryTextContentDescription)
        setTrailingSecondaryTextContentDescription(componentAttributes.trailingSecondaryTextContentDescription)
        setTrailingIconContentDescription(componentAttributes.trailingIconContentDescription)
        setGroupContentDescription(componentAttributes.listItemGroupContentDescription)
    }

    /**
     * This makes the child views take on the row's drawable state, such as pressed or selected.
     * State-list colors and drawables inside them then follow the whole row.
     */
    fun setAllDuplicateParentStates(isDuplicateParentStates: Boolean) {
        leadingPrimaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingPrimarySecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates

        leadingPrimaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingIconView.isDuplicateParentStateEnabled = isDuplicateParentStates

        trailingPrimaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimarySecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingIconView.isDuplicateParentStateEnabled = isDuplicateParentStates
    }

    /**
     * A resource id of 0, the value an unset attribute produces, is treated like null: the call
     * recurses once with null and returns without changing anything.
     */
    fun setTrailingSecondaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout == 0) {
            return setTrailingSecondaryCustomLayout(null)
        }
        customLayout ?: return
        // LayoutInflater.inflate with a non-null root attaches the views and returns that root.
        // The field therefore holds the container itself and acts as a non-null marker. Each call
        // appends another copy of the layout rather than replacing the previous one.
        trailingSecondaryCustomView = LayoutInflater
            .from(context)
            .inflate(customLayout, trailingSecondaryContainer)

        // Both the row container and the surrounding trailing block are forced visible, even if no
        // text was set.
        trailingSecondaryContainer.setVisibilityVisibleOrGone(true)
        trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(true)
        resetUIAlignment()
    }

    /**
     * Same flow as the trailing secondary variant: 0 maps to null, null is a no-op, and the field
     * ends up holding the container returned by inflate.
     */
    fun setTrailingPrimaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout == 0) {
            return setTrailingPrimaryCustomLayout(null)
        }
        customLayout ?: return
        trailingPrimaryCustomView = LayoutInflater
            .from(context)
            .inflate(customLayout, trailingPrimaryContainer)

        trailingPrimaryContainer.setVisibilityVisibleOrGone(true)
        trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(true)
        resetUIAlignment()
    }

    /**
     * 0 maps to null, and null returns with nothing changed. Unlike the trailing variants, the
     * stored field is not the return value of inflate.
     */
    fun setLeadingSecondaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout == 0) {
            return setLeadingSecondaryCustomLayout(null)
        }
        customLayout ?: return
        LayoutInflater.from(context).inflate(customLayout, leadingSecondaryContainer)
        // The stored view is the child at index 1 of the container after inflation, not the
        // container itself.
        leadingSecondaryCustomView = leadingSecondaryContainer.getChildAt(1)
        leadingSecondaryContainer.setVisibilityVisibleOrGone(true)
        leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(true)
        resetUIAlignment()
    }

    fun setLeadingPrimaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout == 0) {
            return setLeadingPrimaryCustomLayout(null)
        }
        customLayout ?: return
        LayoutInflater.from(context).inflate(customLayout, leadingPrimaryContainer)
        leadingPrimaryCustomView = leadingPrimaryContainer.getChildAt(1)
        leadingPrimaryContainer.setVisibilityVisibleOrGone(true)
        leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(true)
        resetUIAlignment()
    }

    /**
     * 0 is treated as "no tint", so this overload can never apply the fully transparent color,
     * whose ColorInt value is 0. Any other color is wrapped in a single-color ColorStateList.
     */
    fun setTrailingIconTint(@ColorInt drawableTintColorResColor: Int) {
        drawableTintColorResColor.takeIf { color -> color != 0 }?.also { color ->
            ImageViewCompat.setImageTintList(trailingIconView, ColorStateList.valueOf(color))
        }
    }

    /**
     * The setter stores the new type and then applies sizing. STATIC gets a grid_6x minimum
     * height, grid_2x left and right padding and grid_1p5x top and bottom padding. INTERACTIVE
     * gets a grid_8x minimum height, grid_2x padding on all sides and a selectable background. Any
     * other value is stored but changes nothing visible. Changing the type later does not show or
     * hide a trailing icon that was set earlier.
     */
    var listItemType: ListItemTypes
        get() = componentAttributes.listItemType
        set(listItemType) {
            componentAttributes.listItemType = listItemType
            val itemDimensionOuter = resources.getDimensionPixelSize(R.dimen.grid_2x)
            val itemDimensionInner = resources.getDimensionPixelSize(R.dimen.grid_1p5x)
            val itemDimensionMinHeightInteract = resources.getDimensionPixelSize(R.dimen.grid_8x)
            val itemDimensionMinHeightStatic = resources.getDimensionPixelSize(R.dimen.grid_6x)
            when (listItemType) {
                ListItemTypes.STATIC -> {
                    minHeight = itemDimensionMinHeightStatic
                    setPadding(
                        itemDimensionOuter,
                        itemDimensionInner,
                        itemDimensionOuter,
                        itemDimensionInner
                    )
                }
                ListItemTypes.INTERACTIVE -> {
                    minHeight = itemDimensionMinHeightInteract
                    setPadding(itemDimensionOuter)
                    setSelectableItemBackground(this)
                }
                else -> {}
            }
        }

    /**
     * The icon is shown only when the row is INTERACTIVE and the id is non-zero. In every other
     * case the call does nothing: it does not clear or hide an icon that is already shown.
     */
    fun setTrailingIconDrawable(@DrawableRes drawableResId: Int) {
        when {
            listItemType == ListItemTypes.INTERACTIVE && drawableResId != 0 -> {
                trailingIconView.setImageResource(drawableResId)
                trailingIconView.setVisibilityVisibleOrGone(true)
                resetUIAlignment()
            }
            else -> {
            }
        }
    }

    /**
     * The Drawable counterpart of the id overload. A null drawable or a non-INTERACTIVE row leaves
     * the current icon untouched.
     */
    fun setTrailingIconDrawable(drawable: Drawable?) {
        when {
            listItemType == ListItemTypes.INTERACTIVE && drawable != null -> {
                trailingIconView.setImageDrawable(drawable)
                trailingIconView.setVisibilityVisibleOrGone(true)
                resetUIAlignment()
            }
            else -> {
            }
        }
    }

    /**
     * null skips the call. A text appearance that defines a text color replaces any color set
     * earlier. initUI sets the trailing colors before the trailing appearances, but sets the
     * leading appearances before the leading colors.
     */
    fun setTrailingSecondaryTexAppearance(@StyleRes textAppearance: Int?) {
        textAppearance?.also {
            TextViewCompat.setTextAppearance(trailingSecondaryTextView, it)
        }
    }

    fun setTrailingPrimaryTexAppearance(@StyleRes textAppearance: Int?) {
        textAppearance?.also {
            TextViewCompat.setTextAppearance(trailingPrimaryTextView, it)
        }
    }

    /**
     * A null or empty string counts as absent. The text view is hidden, and its container stays
     * visible only if a custom view was added. The outer trailing block is visible while either
     * row container is. Alignment is then recomputed.
     */
    fun setTrailingSecondaryText(text: String?) {
        trailingSecondaryTextView.apply {
            setText(text)
            // For example, with text "" and no custom view, the text view and the secondary
            // container both go GONE. If the primary container is also hidden, the whole trailing
            // block goes GONE.
            setVisibilityVisibleOrGone(!text.isNullOrEmpty())
            trailingSecondaryContainer.setVisibilityVisibleOrGone(
                !text.isNullOrEmpty() || trailingSecondaryCustomView != null
            )
            trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(
                trailingPrimaryContainer.isVisible || trailingSecondaryContainer.isVisible
            )
            resetUIAlignment()
        }
    }

    /**
     * Mirrors setTrailingSecondaryText for the primary row. The outer block's visibility is read
     * from both row containers after this row's container has been updated.
     */
    fun setTrailingPrimaryText(text: String?) {
        trailingPrimaryTextView.apply {
            setText(text)
            setVisibilityVisibleOrGone(!text.isNullOrEmpty())
            trailingPrimaryContainer.setVisibilityVisibleOrGone(
                !text.isNullOrEmpty() || trailingPrimaryCustomView != null
            )
            trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(
                trailingPrimaryContainer.isVisible || trailingSecondaryContainer.isVisible
            )
            resetUIAlignment()
        }
    }

    fun setLeadingSecondaryTexAppearance(@StyleRes textAppearance: Int?) {
        textAppearance?.also {
            TextViewCompat.setTextAppearance(leadingSecondaryTextView, it)
        }
    }

    fun setLeadingPrimaryTexAppearance(@StyleRes textAppearance: Int?) {
        textAppearance?.also {
            TextViewCompat.setTextAppearance(leadingPrimaryTextView, it)
        }
    }

    /**
     * Same visibility chain as the trailing text setters, applied to the leading secondary row and
     * the leading block.
     */
    fun setLeadingSecondaryText(text: String?) {
        leadingSecondaryTextView.apply {
            setText(text)
            setVisibilityVisibleOrGone(!text.isNullOrEmpty())
            leadingSecondaryContainer.setVisibilityVisibleOrGone(
                !text.isNullOrEmpty() || leadingSecondaryCustomView != null
            )
            leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(
                leadingPrimaryContainer.isVisible || leadingSecondaryContainer.isVisible
            )
            resetUIAlignment()
        }
    }

    /**
     * Leading primary counterpart. Because it calls resetUIAlignment, showing or hiding this row
     * can switch the layout between single-row and double-row constraints.
     */
    fun setLeadingPrimaryText(text: String?) {
        leadingPrimaryTextView.apply {
            setText(text)
            setVisibilityVisibleOrGone(!text.isNullOrEmpty())
            leadingPrimaryContainer.setVisibilityVisibleOrGone(
                !text.isNullOrEmpty() || leadingPrimaryCustomView != null
            )
            leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(
                leadingPrimaryContainer.isVisible || leadingSecondaryContainer.isVisible
            )
            resetUIAlignment()
        }
    }

    /**
     * The leading text shares leadingContainer with the leading icon, so the container stays
     * visible while either one is showing. No realignment happens here.
     */
    fun setLeadingText(text: String?) {
        leadingTextView.apply {
            setText(text)
            setVisibilityVisibleOrGone(!text.isNullOrEmpty())
            // For example, with null text and a visible icon, the text view hides but the
            // container stays VISIBLE.
            leadingContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || leadingIconView.isVisible)
        }
    }

    /**
     * In the ColorInt overloads, 0 means "leave unchanged", so the transparent color cannot be
     * applied through them. The ColorStateList overloads skip null instead.
     */
    fun setLeadingPrimaryTextColor(@ColorInt textColor: Int) {
        textColor.takeIf { color -> color != 0 }?.also(leadingPrimaryTextView::setTextColor)
    }

    fun setLeadingPrimaryTextColor(textColor: ColorStateList?) {
        textColor?.also(leadingPrimaryTextView::setTextColor)
    }

    fun setLeadingSecondaryTextColor(@ColorInt textColor: Int) {
        textColor.takeIf { color -> color != 0 }?.also(leadingSecondaryTextView::setTextColor)
    }

    fun setLeadingSecondaryTextColor(textColor: ColorStateList?) {
        textColor?.also(leadingSecondaryTextView::setTextColor)
    }

    fun setTrailingPrimaryTextColor(@ColorInt textColor: Int) {
        textColor.takeIf { color -> color != 0 }?.also(trailingPrimaryTextView::setTextColor)
    }

    fun setTrailingPrimaryTextColor(textColor: ColorStateList?) {
        textColor?.also(trailingPrimaryTextView::setTextColor)
    }

    fun setTrailingSecondaryTextColor(@ColorInt textColor: Int) {
        textColor.takeIf { color -> color != 0 }?.also(trailingSecondaryTextView::setTextColor)
    }

    fun setTrailingSecondaryTextColor(textColor: ColorStateList?) {
        textColor?.also(trailingSecondaryTextView::setTextColor)
    }

    fun setLeadingTextColor(@ColorInt textColor: Int) {
        textColor.takeIf { value -> value != 0 }?.also(leadingTextView::setTextColor)
    }

    fun setLeadingTextColor(textColor: ColorStateList?) {
        textColor?.also(leadingTextView::setTextColor)
    }

    /**
     * As with the trailing tint, 0 is skipped and any other color becomes a single-color
     * ColorStateList.
     */
    fun setLeadingIconTint(@ColorInt drawableTintResColor: Int) {
        drawableTintResColor.takeIf { value -> value != 0 }?.also {
            ImageViewCompat.setImageTintList(leadingIconView, ColorStateList.valueOf(it))
        }
    }

    fun setLeadingIconTint(drawableTintColor: ColorStateList?) {
        drawableTintColor?.also {
            ImageViewCompat.setImageTintList(leadingIconView, it)
        }
    }

    /**
     * setImageResource(0) clears the image. The icon is then hidden, and the shared container
     * stays visible only if the leading text is non-empty.
     */
    fun setLeadingIconDrawable(@DrawableRes drawableResId: Int) {
        leadingIconView.apply {
            setImageResource(drawableResId)
            setVisibilityVisibleOrGone(drawableResId != 0)
            leadingContainer.setVisibilityVisibleOrGone(drawableResId != 0 || !leadingTextView.text.isNullOrEmpty())
        }
    }

    /**
     * Same as the resource overload, with a null drawable standing for "no icon".
     */
    fun setLeadingIconDrawable(drawable: Drawable?) {
        leadingIconView.apply {
            setImageDrawable(drawable)
            setVisibilityVisibleOrGone(drawable != null)
            leadingContainer.setVisibilityVisibleOrGone(drawable != null || !leadingTextView.text.isNullOrEmpty())
        }
    }

    /**
     * SMALL maps to icon_size_small, MEDIUM to grid_3x and LARGE to grid_5x. The same value is
     * written to both width and height, so the icon is always square.
     */
    fun setLeadingIconSize(type: ListItemIconSize) {
        val iconSize = when (type) {
            ListItemIconSize.SMALL -> {
                resources.getDimensionPixelSize(R.dimen.icon_size_small)
            }
            ListItemIconSize.MEDIUM -> resources.getDimensionPixelSize(R.dimen.grid_3x)
            ListItemIconSize.LARGE -> resources.getDimensionPixelSize(R.dimen.grid_5x)
        }
        // The existing layout params are changed in place. When called from initUI this happens
        // before the first layout pass.
        leadingIconView.layoutParams.width = iconSize
        leadingIconView.layoutParams.height = iconSize
    }

    /**
     * The alignment is stored first so that resetUIAlignment can reapply it later. The top and
     * bottom constraints of the leading container are cleared, then rebuilt from the type. TOP
     * pins only the top edge and BOTTOM only the bottom edge. CENTER pins both, so
     * ConstraintLayout centers the container vertically.
     */
    fun setLeadingContainerAlignment(type: ListItemLeadingContainerAlignment) {
        componentAttributes.listItemLeadingContainerAlignment = type
        // clone copies the current constraints of all children, so only the leading container's
        // vertical edges change when applyTo writes them back.
        val constraint = ConstraintSet()
        val component = this
        constraint.clone(component)
        constraint.clear(R.id.list_item_leading_container, TOP)
        constraint.clear(R.id.list_item_leading_container, BOTTOM)
        when (type) {
            ListItemLeadingContainerAlignment.TOP -> {
                constraint.connect(
                    R.id.list_item_leading_container,
                    TOP,
                    ConstraintLayout.LayoutParams.PARENT_ID,
                    TOP
                )
            }
            ListItemLeadingContainerAlignment.CENTER -> {
                constraint.connect(
                    R.id.list_item_leading_container,
                    TOP,
                    ConstraintLayout.LayoutParams.PARENT_ID,
                    TOP
                )
                constraint.connect(
                    R.id.list_item_leading_container,
                    BOTTOM,
                    ConstraintLayout.LayoutParams.PARENT_ID,
                    BOTTOM
                )
            }
            ListItemLeadingContainerAlignment.BOTTOM -> {
                constraint.connect(
                    R.id.list_item_leading_container,
                    BOTTOM,
                    ConstraintLayout.LayoutParams.PARENT_ID,
                    BOTTOM
                )
            }

            else -> {}
        }
        constraint.applyTo(component)
    }

    /**
     * Returns the mode last stored by setListItemHorizontalMode, which initUI also calls.
     */
    fun getListItemHorizontalMode() = componentAttributes.listItemHorizontalMode


    /**
     * The chosen mode sets the horizontal weights of the leading and trailing blocks. DEFAULT
     * gives 6.2 and 3.8, a 62/38 split. AVERAGE gives 5 and 5. FLEXIBLE gives the leading block w
     * and the trailing block 10 minus w, so w = 7 yields 7 and 3, while the default w of 0 yields
     * 0 and 10. Keep w within 0 to 10 so the trailing weight stays non-negative. The other modes
     * ignore w.
     */
    fun setListItemHorizontalMode(
        listItemHorizontalMode: ListItemHorizontalModes,
        leadingHorizontalWeight: Float = 0f
    ) {
        componentAttributes.listItemHorizontalMode = listItemHorizontalMode

        val constraint = ConstraintSet()
        constraint.clone(this)
        when (listItemHorizontalMode) {
            ListItemHorizontalModes.DEFAULT -> {
                constraint.setHorizontalWeight(
                    R.id.list_item_leading_primary_secondary_container,
                    6.2f
                )
                constraint.setHorizontalWeight(
                    R.id.list_item_trailing_primary_secondary_container,
                    3.8f
                )
            }
            ListItemHorizontalModes.AVERAGE -> {
                constraint.setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, 5f)
                constraint.setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 5f)
            }
            ListItemHorizontalModes.FLEXIBLE -> {
                constraint.setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, leadingHorizontalWeight)
                constraint.setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 10 - leadingHorizontalWeight)
            }
            else -> {}
        }
        constraint.applyTo(this)
    }

    /**
     * True when, on either side, the primary container is VISIBLE and the secondary container's
     * visibility equals this component's own visibility. When the row itself is VISIBLE, this
     * means both containers on that side are visible.
     */
    private fun isDoubleRows(): Boolean {
        val isDoubledLeadingRows =
            (leadingPrimaryContainer.visibility == View.VISIBLE && leadingSecondaryContainer.visibility == this.visibility)
        val isDoubledTrailingRows =
            (trailingPrimaryContainer.visibility == View.VISIBLE && trailingSecondaryContainer.visibility == this.visibility)
        return (isDoubledLeadingRows || isDoubledTrailingRows)
    }

    /**
     * The visibility checks are read before any constraint changes. setLeadingContainerAlignment
     * applies its own ConstraintSet first, and the second clone starts from that result. For
     * example, with both leading rows visible and trailing hidden, the leading and trailing text
     * blocks lose their bottom constraints, then the else branch below pins the trailing block and
     * icon to the bottom again.
     */
    fun resetUIAlignment() {
        val isDoubleRows = isDoubleRows()
        val trailingRowsVisibility = trailingPrimarySecondaryContainer.visibility == View.VISIBLE
        setLeadingContainerAlignment(componentAttributes.listItemLeadingContainerAlignment)
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        if (isDoubleRows) {
            constraintSet.clear(R.id.list_item_leading_primary_secondary_container, BOTTOM)
            constraintSet.clear(R.id.list_item_trailing_primary_secondary_container, BOTTOM)
        } else {
            constraintSet.connect(
                R.id.list_item_leading_container,
                TOP,
                ConstraintLayout.LayoutParams.PARENT_ID,
                TOP
            )
            constraintSet.connect(
                R.id.list_item_leading_container,
                BOTTOM,
                ConstraintLayout.LayoutParams.PARENT_ID,
                BOTTOM
            )
            constraintSet.connect(
                R.id.list_item_leading_primary_secondary_container,
                BOTTOM,
                ConstraintLayout.LayoutParams.PARENT_ID,
                BOTTOM
            )
        }
        // The trailing icon loses its bottom constraint only when there are two rows and the
        // trailing block is visible. Otherwise both the trailing block and the icon are pinned to
        // the parent's bottom.
        if (isDoubleRows && trailingRowsVisibility) {
            constraintSet.clear(
                R.id.list_item_trailing_icon_imageview,
                BOTTOM)
        } else {
            constraintSet.connect(
                R.id.list_item_trailing_primary_secondary_container,
                BOTTOM,
                ConstraintLayout.LayoutParams.PARENT_ID,
                BOTTOM
            )
            constraintSet.connect(
                R.id.list_item_trailing_icon_imageview,
                BOTTOM,
                ConstraintLayout.LayoutParams.PARENT_ID,
                BOTTOM
            )
        }
        constraintSet.applyTo(this)
    }

    fun setLeadingIconContentDescription(contentDescription: String?) {
        leadingIconView.contentDescription = contentDescription
    }

    fun setLeadingTextContentDescription(contentDescription: String?) {
        leadingTextView.contentDescription = contentDescription
    }

    fun setLeadingPrimaryTextContentDescription(contentDescription: String?) {
        leadingPrimaryTextView.contentDescription = contentDescription
    }

    fun setLeadingSecondaryTextContentDescription(contentDescription: String?) {
        leadingSecondaryTextView.contentDescription = contentDescription
    }

    fun setTrailingPrimaryTextContentDescription(contentDescription: String?) {
        trailingPrimaryTextView.contentDescription = contentDescription
    }

    fun setTrailingSecondaryTextContentDescription(contentDescription: String?) {
        trailingSecondaryTextView.contentDescription = contentDescription
    }

    fun setTrailingIconContentDescription(contentDescription: String?) {
        trailingIconView.contentDescription = contentDescription
    }

    /**
     * Both text blocks are set to IMPORTANT_FOR_ACCESSIBILITY_AUTO and the row becomes focusable
     * even when the description is null. A null or empty description leaves the row's existing
     * content description unchanged.
     */
    fun setGroupContentDescription(contentDescription: String?) {
        leadingPrimarySecondaryContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        trailingPrimarySecondaryContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        isFocusable = true
        contentDescription?.takeIf(String::isNotEmpty)?.also(this::setContentDescription)
    }

    /**
     * Attributes are read before initUI needs them, and inflation happens before any findViewById
     * getter runs. This block sits below the custom-view field initializers. Kotlin runs
     * initializers in textual order, so moving it above them would let their null assignments
     * erase the views that initUI sets.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

}
