/*
 * A message banner built on ConstraintLayout: init reads the OttoMessageComponent styleable into
 * an OttoMessageComponentAttr holder, inflates component_message into this view, then feeds each
 * attribute through the public setters, so XML and code configuration take the same path. Child
 * views are looked up by id on every access rather than cached. A style sets the background,
 * default leading icon and icon tint from the style enum's resources, and later setters can
 * override those parts. Attributes must be read before initUI runs, because the style setters
 * write into the holder, and inflation must come before any child getter is used.
 */
package com.zalsavel.ui.components.message

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setInlineLinkHtmlText
import com.zalsavel.ui.extentions.setInlineLinkSpannableText
import com.zalsavel.ui.extentions.setUnderline
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoMessageComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(
    context, attrs, defStyleAttr
) {

    /**
     * Assigned in initAttributes, the first step of init; the type and style setters write back
     * into it, so it is both the initial configuration and the current style record.
     */
    private lateinit var componentAttributes: OttoMessageComponentAttr

    /**
     * Each getter does a fresh findViewById, so it only works after inflateView has added the
     * layout's children; before that the lookup finds nothing and the non-null type fails.
     */
    val leadingMessageIconView: ImageView get() = findViewById<ImageView>(R.id.leading_message_icon)

    val trailingMessageIconView: ImageView get() = findViewById<ImageView>(R.id.trailing_message_icon)

    val messageTitleView: TextView
        get() = findViewById<TextView>(R.id.message_title)

    val messageDescriptionView: TextView
        get() = findViewById<TextView>(R.id.message_description)

    val messageTextBox: ConstraintLayout
        get() = findViewById<ConstraintLayout>(R.id.message_text_box)

    val messageLinkButton: Button
        get() = findViewById<Button>(R.id.message_link_button)

    /**
     * Order is required: initUI reads componentAttributes and the child views, which the first two
     * calls provide.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // obtainStyledAttributes accepts a null attrs, as when the view is built from code, and
        // then the array carries no XML values.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoMessageComponent)
        componentAttributes = OttoMessageComponentAttr(typedArray)
    }

    private fun inflateView(context: Context) {
        // Passing this as root attaches the layout's views directly under this component.
        inflate(context, R.layout.component_message, this)
    }

    private fun initUI() {
        // Style goes first because setMessageStyle sets a default leading icon and tint; the next
        // two calls then override them. For example, a style with a default icon plus an attribute
        // icon id of 0 ends with the icon cleared and hidden, while a tint attribute of 0 keeps
        // the style's tint.
        setMessageTypeAndStyle(
            componentAttributes.messageType, componentAttributes.messageStyle
        )
        setLeadingMessageIconDrawable(componentAttributes.leadingMessageIconDrawableResId)
        setLeadingMessageIconTint(componentAttributes.leadingMessageIconDrawableTintResColor)
        setMessageTitleText(componentAttributes.messageTitleText)
        setMessageDescriptionText(componentAttributes.messageDescriptionText)
        // Only dismissible decides the trailing icon's visibility here;
        // setTrailingMessageIconDrawable is not part of initialisation.
        setMessageDismissible(componentAttributes.dismissible)
        setLinkButton(componentAttributes.messageLinkBtnText)
        setLeadingMessageIconContentDescription(componentAttributes.leadingMessageIconContentDescription)
        setTrainlingMessageIconContentDescription(componentAttributes.trailingMessageIconContentDescription)
        setMessageTitleContentDescription(componentAttributes.messageTitleContentDescription)
        setMessageDescriptionContentDescription(componentAttributes.messageDescriptionContentDescription)
        setMessageLinkButtonContentDescription(componentAttributes.messageLinkBtnContentDescription)
        setMessageGroupContentDescription(componentAttributes.groupDescriptionContentDescription)
    }

    @Deprecated("There is no longer design differences for this component. Setting component type will not affect component design or behavior")
    fun setMessageTypeAndStyle(
        messageType: OttoMessageComponentTypes, messageStyle: OttoMessageComponentStyles
    ) {
        // The type is only recorded; only the style changes what is drawn.
        componentAttributes.messageType = messageType
        setMessageStyle(messageStyle)
    }

    fun setLeadingMessageIconDrawable(drawableResId: Int) {
        leadingMessageIconView.setImageResource(drawableResId)
        // An id of 0 clears the image and hides the view, so icons are shown only for non-zero
        // ids.
        leadingMessageIconView.setVisibilityVisibleOrGone(drawableResId != 0)
    }

    fun setLeadingMessageIconTint(drawableTintResColor: Int) {
        // The value goes straight into ColorStateList.valueOf, so it must already be a resolved
        // color, not a resource id; 0 keeps the current tint, which also means a color whose int
        // is 0 cannot be applied.
        if (drawableTintResColor != 0) {
            ImageViewCompat.setImageTintList(
                leadingMessageIconView,
                ColorStateList.valueOf(drawableTintResColor)
            )
        }
    }

    fun setTrailingMessageIconDrawable(drawableResId: Int) {
        trailingMessageIconView.setImageResource(drawableResId)
        trailingMessageIconView.setVisibilityVisibleOrGone(drawableResId != 0)
        // Only the hidden case changes padding: the text box's right padding becomes grid_2x in
        // place of the icon's space, and showing the icon again leaves that padding as set.
        if (trailingMessageIconView.visibility == View.GONE) {
            messageTextBox.setPadding(
                messageTextBox.paddingLeft,
                messageTextBox.paddingTop,
                resources.getDimensionPixelSize(R.dimen.grid_2x),
                messageTextBox.paddingBottom
            )
        }
    }

    fun setMessageDismissible(dismissible: Boolean) {
        // The listener is attached only when dismissible is true; tapping hides the whole
        // component as GONE rather than removing it.
        trailingMessageIconView.setVisibilityVisibleOrGone(dismissible)
        if (dismissible) {
            trailingMessageIconView.setOnClickListener {
                this.setVisibilityVisibleOrGone(false)
            }
        }
    }

    /**
     * The default no-op action means calling this with text alone replaces any listener set
     * earlier.
     */
    fun setLinkButton(text: String?, action: (View) -> Unit = {}) {
        messageLinkButton.text = text
        // A null or empty label hides the button, but underline and the larger touch target are
        // applied either way.
        messageLinkButton.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        messageLinkButton.setUnderline()
        messageLinkButton.setAccessibleTouchTarget()
        setLinkButtonAction(action)
    }

    fun setLinkButtonAction(action: (View) -> Unit = { }) {
        messageLinkButton.setOnClickListener { action(it) }
    }

    fun setMessageTitleText(text: String?) {
        messageTitleView.text = text
        messageTitleView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    fun setMessageDescriptionText(
        text: CharSequence?
    ) {
        messageDescriptionView.text = text
        messageDescriptionView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    /**
     * Visibility follows the raw HTML string, so markup that renders to nothing still leaves the
     * view visible.
     */
    fun setMessageDescriptionTextHtml(htmlText: String) {
        messageDescriptionView.setInlineLinkHtmlText(htmlText)
        messageDescriptionView.setVisibilityVisibleOrGone(htmlText.isNotEmpty())
    }

    fun setMessageDescriptionTextSpannable(
        spannableText: String,
        clickableText: String,
        action: (View) -> Unit
    ) {
        messageDescriptionView.setInlineLinkSpannableText(
            spannableText,
            clickableText,
            action
        )
        // Visibility depends on spannableText alone; clickableText and action do not affect it.
        messageDescriptionView.setVisibilityVisibleOrGone(spannableText.isNotEmpty())
    }

    fun setLeadingMessageIconContentDescription(contentDescription: String?) {
        leadingMessageIconView.contentDescription = contentDescription
    }

    fun setTrainlingMessageIconContentDescription(contentDescription: String?) {
        trailingMessageIconView.contentDescription = contentDescription
    }

    fun setMessageTitleContentDescription(contentDescription: String?) {
        messageTitleView.contentDescription = contentDescription
    }

    fun setMessageDescriptionContentDescription(contentDescription: String?) {
        messageDescriptionView.contentDescription = contentDescription
    }

    fun setMessageLinkButtonContentDescription(contentDescription: String?) {
        messageLinkButton.contentDescription = contentDescription
    }

    fun setMessageGroupContentDescription(contentDescription: String?) {
        // Sets the description on the component itself, so the banner as a whole can be announced
        // with one label.
        this.contentDescription = contentDescription
    }

    /**
     * Despite its name this configures the current instance and returns nothing; style is applied
     * first so the icon argument overrides the style's default icon.
     */
    fun newInstance(
        type: OttoMessageComponentTypes,
        style: OttoMessageComponentStyles,
        icon: Int,
        title: String,
        description: String
    ) {
        this.setMessageTypeAndStyle(type, style)
        this.setLeadingMessageIconDrawable(icon)
        this.setMessageTitleText(title)
        this.setMessageDescriptionText(description)
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    fun setStaticMessageStyle(messageStyle: OttoMessageComponentStyles) {
        // Unlike setMessageStyle, this path sets only background and tint and leaves the leading
        // icon as it was.
        componentAttributes.messageStyle = messageStyle

        when (messageStyle) {
            OttoMessageComponentStyles.DEFAULT -> setDefaultStyle()

            OttoMessageComponentStyles.INFO -> setInfoStyle()

            OttoMessageComponentStyles.SUCCESS -> setSuccessStyle()

            OttoMessageComponentStyles.WARNING -> setWarningStyle()

            OttoMessageComponentStyles.ERROR -> setErrorStyle()
        }
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    fun setInteractiveMessageStyle(messageStyle: OttoMessageComponentStyles) {
        // Same mapping as setStaticMessageStyle, so both deprecated entry points behave alike.
        componentAttributes.messageStyle = messageStyle

        when (messageStyle) {
            OttoMessageComponentStyles.DEFAULT -> setDefaultStyle()

            OttoMessageComponentStyles.INFO -> setInfoStyle()

            OttoMessageComponentStyles.SUCCESS -> setSuccessStyle()

            OttoMessageComponentStyles.WARNING -> setWarningStyle()

            OttoMessageComponentStyles.ERROR -> setErrorStyle()
        }
    }

    fun setMessageStyle(
        messageStyle: OttoMessageComponentStyles
    ) {
        componentAttributes.messageStyle = messageStyle

        setMessageStyleDrawable(messageStyle.background)
        setLeadingMessageIconDrawable(messageStyle.defaultLeadingIcon)
        // The color is resolved with the context theme, while the deprecated style helpers below
        // pass a null theme.
        setTintAndTextColor(
            ResourcesCompat.getColor(
                resources,
                messageStyle.iconColor,
                context.theme
            )
        )
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setDefaultStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_default)
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconDefault, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setInfoStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_info)
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconInfo, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setSuccessStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_success)
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconSuccessSmall, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setWarningStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_warning)
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconWarningSmall, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setErrorStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_error)
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconErrorSmall, null))
    }

    /**
     * Only the leading icon is tinted; the title and description text colors are not changed here.
     */
    private fun setTintAndTextColor(drawableTintResColor: Int) {
        setLeadingMessageIconTint(drawableTintResColor)
    }

    private fun setMessageStyleDrawable(styleDrawable: Int) {
        // Replaces the whole component's background; AppCompatResources also loads vector
        // drawables on older API levels.
        background = AppCompatResources.getDrawable(context, styleDrawable)
    }
}
