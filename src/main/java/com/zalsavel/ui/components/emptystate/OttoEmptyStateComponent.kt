/*
 * Builds an empty-state view from a layout with an illustration or image, a title, a subtitle and
 * a call-to-action button. The view can be configured from XML attributes or later through public
 * setters. Construction reads every attribute into private fields, inflates the layout into this
 * ConstraintLayout, then sends those fields through the same public setters. As a result, XML and
 * code configure the child views in the same way. Text setters hide their view when given empty
 * text, and a one-shot layout listener adds a bottom padding derived from the grandparent's
 * height. Button clicks go to an optional callbacks object, and an animatable drawable can be
 * started on demand.
 */
package com.zalsavel.ui.components.emptystate

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ImageViewCompat

import com.zalsavel.ui.components.button.OttoButton
import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.components.illustration.OttoIllustrationImages
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoEmptyStateComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * These hold attribute values between reading and applying them. They are declared above the
     * init block so their initializers run first and don't overwrite what initAttributes stores.
     */
    private var imageDrawableResId: Int = 0
    private var imageDrawableTintResColor: Int = 0
    private var illustrationImage: OttoIllustrationImages? = null
    private var illustrationStyles: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT
    private var titleText: String? = null
    private var subTitleText: String? = null
    private var ctaText: String? = null
    private var imageSize: EmptyStateImageSizes = EmptyStateImageSizes.SIZE_DEFAULT

    private var esGroupContentDescription: String? = null
    private var imageContentDescription: String? = null
    private var titleContentDescription: String? = null
    private var subTitleContentDescription: String? = null
    private var ctaContentDescription: String? = null

    /**
     * Keeps the latest Animatable passed to setImageDrawable so showImageAnim can start it; the
     * illustration path never sets it.
     */
    private var imageAnimatedVectorDrawable: Animatable? = null
    /**
     * Read at click time, so callbacks registered after construction still receive clicks; while
     * it is null, clicks are ignored.
     */
    private var emptyStateComponentCallbacks: EmptyStateComponentCallbacks? = null

    /**
     * Order matters: attributes are read before any child exists, and initUI needs the inflated
     * children for its lookups.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    /**
     * The lookup repeats on every access and needs the inflated layout, so these getters can't be
     * used before the init block inflates it.
     */
    val imageView: OttoIllustration
        get() = findViewById(R.id.empty_state_imageView)

    val titleView: TextView
        get() = findViewById(R.id.empty_state_title_textView)

    val subTitleView: TextView
        get() = findViewById(R.id.empty_state_subtitle_textView)

    val ctaView: OttoButton
        get() = findViewById(R.id.empty_state_cta)

    private fun initAttributes(attrs: AttributeSet?) {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.OttoEmptyStateComponent)
        // The finally block recycles the TypedArray even if one of the reads throws.
        try {
            imageDrawableResId = typedArray.getResourceId(R.styleable.OttoEmptyStateComponent_srcCompat, 0)
            // -1 is passed when the attribute is absent; a null result makes initUI fall back to
            // the plain drawable path.
            illustrationImage = OttoIllustrationImages.findByValue(
                typedArray.getInt(
                    R.styleable.OttoEmptyStateComponent_i_image,
                    -1
                )
            )
            illustrationStyles = OttoIllustrationStyles.findByValue(
                typedArray.getInt(
                    R.styleable.OttoEmptyStateComponent_i_styles,
                    OttoIllustrationStyles.DEFAULT.value
                )
            )
            imageSize = EmptyStateImageSizes.findByValue(
                typedArray.getInt(
                    R.styleable.OttoEmptyStateComponent_es_imgSize,
                    EmptyStateImageSizes.SIZE_DEFAULT.value
                )
            )
            // A default of 0 means no tint, because setImageDrawableTint skips 0.
            imageDrawableTintResColor = typedArray.getColor(R.styleable.OttoEmptyStateComponent_es_imgTint, 0)
            titleText = typedArray.getString(R.styleable.OttoEmptyStateComponent_es_titleText)
            subTitleText = typedArray.getString(R.styleable.OttoEmptyStateComponent_es_subtitleText)
            ctaText = typedArray.getString(R.styleable.OttoEmptyStateComponent_es_ctaText)
            // content description
            imageContentDescription = typedArray.getString(R.styleable.OttoEmptyStateComponent_es_imageContentDescription)
            titleContentDescription = typedArray.getString(R.styleable.OttoEmptyStateComponent_es_titleContentDescription)
            subTitleContentDescription =
                typedArray.getString(R.styleable.OttoEmptyStateComponent_es_subtitleContentDescription)
            ctaContentDescription = typedArray.getString(R.styleable.OttoEmptyStateComponent_es_ctaContentDescription)
            esGroupContentDescription =
                typedArray.getString(R.styleable.OttoEmptyStateComponent_es_groupContentDescription)
        } finally {
            typedArray.recycle()
        }
    }

    private fun inflateView(context: Context) =
        inflate(context, R.layout.component_empty_state, this)

    private fun initUI() {
        // An illustration takes precedence: when one is set, the srcCompat drawable and the tint
        // attribute are never applied.
        if (illustrationImage != null) {
            setIllustrationImage(illustrationImage!!, illustrationStyles)
        } else {
            setImageDrawable(imageDrawableResId)
            setImageDrawableTint(imageDrawableTintResColor)
        }
        setImageDrawableSize(imageSize)
        setTitleText(titleText)
        setSubTitleText(subTitleText)
        setCTAText(ctaText)
        // This only registers a listener; the padding itself is applied on the next global layout.
        adjustViewVerticalOffset()
        // content description
        setImageContentDescription(imageContentDescription)
        setTitleContentDescription(titleContentDescription)
        setSubTitleContentDescription(subTitleContentDescription)
        setCTAContentDescription(ctaContentDescription)
        setCTATouchTarget()
        setGroupContentDescription(esGroupContentDescription)
    }

    private fun setCTATouchTarget() {
        ctaView.setAccessibleTouchTarget()
    }

    fun setIllustrationImage(
        illustrationImage: OttoIllustrationImages,
        illustrationStyles: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT
    ) {
        // Always makes the image view visible, even if an earlier null drawable hid it.
        imageView.setImageAndStyle(illustrationImage, illustrationStyles)
        imageView.setVisibilityVisibleOrGone(true)
    }

    fun setImageDrawable(drawableResId: Int?) {
        // A null or 0 id does nothing, so the current image and its visibility stay as they are. A
        // null Drawable passed to the other overload hides the view instead.
        drawableResId?.takeIf { it != 0 }?.let {
            val drawable = AppCompatResources.getDrawable(context, it)
            setImageDrawable(drawable)
        }
    }

    /**
     * A non-null drawable shows the image view and a null one hides it; Animatable drawables are
     * also stored for showImageAnim.
     */
    fun setImageDrawable(drawable: Drawable?) {
        drawable?.let {
            if (it is Animatable) {
                imageAnimatedVectorDrawable = it
            }
            imageView.setImageDrawable(it)
            imageView.setVisibilityVisibleOrGone(true)
        } ?: imageView.setVisibilityVisibleOrGone(false)
    }

    fun setImageDrawableTint(tintColor: Int?) {
        // Null or 0 leaves any existing tint in place. Otherwise the single color becomes a
        // ColorStateList applied through ImageViewCompat, so every state gets that color.
        tintColor?.takeIf { it != 0 }?.let {
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(it))
        }
    }

    fun setImageDrawableSize(imageSize: EmptyStateImageSizes) {
        // SIZE_DEFAULT keeps the drawable's own size through WRAP_CONTENT. The other sizes come
        // from dimension resources converted to whole pixels. Width and height get the same value,
        // so the fixed sizes are square.
        val size = when (imageSize) {
            EmptyStateImageSizes.SIZE_DEFAULT -> ViewGroup.LayoutParams.WRAP_CONTENT
            EmptyStateImageSizes.SIZE_SMALL -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_small)
            EmptyStateImageSizes.SIZE_MEDIUM -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_medium)
            EmptyStateImageSizes.SIZE_LARGE -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_large)
        }

        with(imageView) {
            layoutParams.width = size
            layoutParams.height = size
            // Changing layoutParams in place does not start a new layout by itself, so one is
            // requested.
            requestLayout()
        }
    }

    fun setTitleText(text: String?) {
        titleView.text = text
        // The flag is false for both null and empty text, so "" hides the title just as null does.
        titleView.setVisibilityVisibleOrGone(text.isNullOrEmpty().not())
    }

    fun setSubTitleText(text: String?) {
        subTitleView.text = text
        subTitleView.setVisibilityVisibleOrGone(text.isNullOrEmpty().not())
    }

    fun setCTAText(text: String?) {
        ctaView.text = text
        ctaView.setVisibilityVisibleOrGone(text.isNullOrEmpty().not())
        // Each call installs a new listener, replacing the previous one; it only forwards the
        // clicked view to the current callbacks.
        ctaView.setOnClickListener {
            emptyStateComponentCallbacks?.onCTAClicked(it)
        }
    }

    private fun adjustViewVerticalOffset() {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing itself first makes the padding a one-time adjustment based on the first
                // layout pass.
                viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Bottom padding is 1.5% of the grandparent's height, truncated. For example, a
                // 1000 px grandparent gives 1000 * 0.03 / 2 = 15 px. With no grandparent, or one
                // that isn't a View, the padding is 0. Start, top and end padding are reset to 0
                // either way.
                with(((parent?.parent as? View)?.height ?: 0) * 0.03 / 2) {
                    setPaddingRelative(0, 0, 0, this.toInt())
                }
            }
        })
    }

    fun showImageAnim() {
        // Does nothing until an Animatable drawable has been passed to setImageDrawable.
        imageAnimatedVectorDrawable?.start()
    }

    /**
     * Replaces any earlier callbacks; the existing CTA listener uses the new object on its next
     * click.
     */
    fun setEmptyStateComponentCallbacks(callbacks: EmptyStateComponentCallbacks) {
        emptyStateComponentCallbacks = callbacks
    }

    /**
     * The content description setters only change accessibility text; unlike the text setters,
     * they never change visibility.
     */
    fun setImageContentDescription(contentDescription: String?) {
        imageView.contentDescription = contentDescription
    }

    fun setTitleContentDescription(contentDescription: String?) {
        titleView.contentDescription = contentDescription
    }

    fun setSubTitleContentDescription(contentDescription: String?) {
        subTitleView.contentDescription = contentDescription
    }

    fun setCTAContentDescription(contentDescription: String?) {
        ctaView.contentDescription = contentDescription
    }

    fun setGroupContentDescription(contentDescription: String?) {
        // Applies to this whole component rather than to any single child.
        this.contentDescription = contentDescription
    }
}
