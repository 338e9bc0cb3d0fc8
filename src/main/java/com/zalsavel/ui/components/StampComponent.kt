/*
 * Shows a stamp image with optional title and message text, read from XML attributes or set later
 * through the public setters. Construction reads attributes, inflates the layout, then chooses a
 * smaller or larger animated vector drawable by screen density and applies text and content
 * descriptions. show() runs a delay animation on the image and starts the vector animation when it
 * ends. When the vector finishes, a non-empty title eases up and the message's visibility is set
 * from whether it has text; componentAnimationListeners.onAnimationEnd is then called, or is
 * called at once if the title is empty.
 */
package com.zalsavel.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Space
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.components.callbacks.ComponentAnimationListeners
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

/**
 * Styleable attributes:
 *
 * // Group Info
 * sc_groupContentDescription
 *
 * // Logo Info
 * sc_imageViewContentDescription
 *
 * // Title Info
 * sc_titleTextContentDescription
 * sc_titleText
 *
 * // Message info
 * sc_messageTextContentDescription
 * sc_messageText
 */
class StampComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    //region Attribute members
    private var titleText: String? = null
    private var messageText: String? = null
    /**
     * Stays null until initUiWithScreenDensity runs, and AnimatedVectorDrawableCompat.create may
     * return null, so every use goes through a safe call and show() then has no vector animation
     * to start.
     */
    private var stampAnimatedVectorDrawable: AnimatedVectorDrawableCompat? = null
    private var groupContentDescription: String? = null
    private var imageContentDescription: String? = null
    private var titleContentDescription: String? = null
    private var messageContentDescription: String? = null
    //endregion

    //region Animation and styleable init
    private val delayAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.anim_delay)
    /**
     * Each Animation instance is reused for every run, and show() and showTitleAnim replace its
     * listener each time, so only the latest listener is notified.
     */
    private val textViewAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.anim_text_ease_up)
    //endregion

    var componentAnimationListeners: ComponentAnimationListeners? = null

    //region UI elements
    val stampImageView: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.stamp_imageView)
    /**
     * These getters run findViewById on every access rather than caching the view, so they only
     * resolve after inflateView has added the layout to this view.
     */
    val stampTitleTextView: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.stamp_title_textView)
    val stampMessageView: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.stamp_message_textView)
    val stampGroupView: ConstraintLayout get() = findViewById<ConstraintLayout>(R.id.stamp_groupView)
    private val stampExtraSpace: Space get() = findViewById<Space>(R.id.extra_space)

    /**
     * The order is required: attributes must be stored before initUI copies them into views, and
     * initUI's view getters need the layout inflated first.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // The TypedArray is recycled in finally, so it is released even if reading an attribute
        // throws.
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.StampComponent)

        try {
            titleText = styledAttributes.getString(R.styleable.StampComponent_sc_titleText)
            messageText = styledAttributes.getString(R.styleable.StampComponent_sc_messageText)
            groupContentDescription = styledAttributes.getString(R.styleable.StampComponent_sc_groupContentDescription)
            imageContentDescription = styledAttributes.getString(R.styleable.StampComponent_sc_imageViewContentDescription)
            titleContentDescription = styledAttributes.getString(R.styleable.StampComponent_sc_titleTextContentDescription)
            messageContentDescription = styledAttributes.getString(R.styleable.StampComponent_sc_messageTextContentDescription)
        } finally {
            styledAttributes.recycle()
        }
    }

    private fun inflateView(context: Context) {
        inflate(context, R.layout.component_stamp, this)
    }

    private fun initUI() {
        initUiWithScreenDensity()
        initStampAnimatedVectorDrawable()
        setTitleText(titleText)
        setMessageText(messageText)

        setGroupContentDescription(groupContentDescription)
        setImageContentDescription(imageContentDescription)
        setTitleContentDescription(titleContentDescription)
        setMessageContentDescription(messageContentDescription)
    }

    private fun initUiWithScreenDensity() {
        // Only low, medium and high density take the smaller drawable with no extra bottom space;
        // any other value, for example 213 (tvdpi) or 480 (xxhdpi), falls to the default branch.
        val densityDpi: Int = resources.displayMetrics.densityDpi

        // Small screen scenario
        if (densityDpi == DisplayMetrics.DENSITY_LOW
                || densityDpi == DisplayMetrics.DENSITY_MEDIUM
                || densityDpi == DisplayMetrics.DENSITY_HIGH) {
            stampAnimatedVectorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_stamp_smaller)

            setStampExtraSpaceBottomMargin(0)
        } else { // Default or large screens
            stampAnimatedVectorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_stamp)

            // On default and larger screens the spacer below the group gets a bottom margin of
            // grid_9x pixels.
            setStampExtraSpaceBottomMargin(context.resources.getDimensionPixelSize(R.dimen.grid_9x))
        }
    }

    private fun setStampExtraSpaceBottomMargin(bottomMargin: Int) {
        // The cast assumes the spacer's parent gives it margin layout params; only the bottom
        // margin changes, and assigning the params back makes the new margin take effect.
        val params = stampExtraSpace.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin)
        stampExtraSpace.layoutParams = params
    }

    private fun initStampAnimatedVectorDrawable() {
        // The callback is registered once at construction, so every run of the vector animation
        // ends in callWhenAnimatedVectorDrawableAnimationEnded.
        stampImageView.setImageDrawable(stampAnimatedVectorDrawable)
        stampAnimatedVectorDrawable?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)

                callWhenAnimatedVectorDrawableAnimationEnded()
            }
        })
    }

    /**
     * Public for tests; the title text is checked when the vector animation ends, so a title set
     * after construction still decides whether the title animation runs.
     */
    @VisibleForTesting
    fun callWhenAnimatedVectorDrawableAnimationEnded() {
        // Without a title text the title animation is skipped.
        if (stampTitleTextView.text.isNullOrEmpty()) {
            // With an empty or null title the listener is notified right away, and the message
            // visibility is not touched.
            componentAnimationListeners?.onAnimationEnd()
        } else {
            showTitleAnim()
        }
    }

    fun setTitleText(titleText: String?) {
        stampTitleTextView.text = titleText
    }

    fun setMessageText(messageText: String?) {
        stampMessageView.text = messageText
    }

    /**
     * Starting the delay animation on the image is what triggers the sequence; the vector drawable
     * starts only when that delay animation ends.
     */
    fun show() {
        delayAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                stampAnimatedVectorDrawable?.start()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        stampImageView.startAnimation(delayAnimation)
    }

    /**
     * Returns the same view as the stampTitleTextView property, looked up again on each call.
     */
    fun getTitleTextView(): AppCompatTextView {
        return stampTitleTextView
    }

    fun getMessageTextView(): AppCompatTextView {
        return stampMessageView
    }

    //region Animated Logic
    /**
     * Show animation logic. After it calls listener's onAnimationEnd callback.
     */
    private fun showTitleAnim() {
        // Message visibility and the listener callback run only when the title animation ends, so
        // the component's end is reported after the title has eased up.
        textViewAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                stampMessageView.setVisibilityVisibleOrGone(!stampMessageView.text.isNullOrEmpty())
                componentAnimationListeners?.onAnimationEnd()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        stampTitleTextView.startAnimation(textViewAnimation)
        // The title is made visible as its ease-up animation starts.
        stampTitleTextView.setVisibilityVisibleOrGone(true)
    }
    //endregion

    //region Content Description Setters
    fun setGroupContentDescription(pGroupContentDescription: String?) {
        // A null argument clears the description on the group view.
        stampGroupView.contentDescription = pGroupContentDescription
    }
    fun setImageContentDescription(pImageContentDescription: String?) {
        stampImageView.contentDescription = pImageContentDescription
    }
    fun setTitleContentDescription(pTitleContentDescription: String?) {
        stampTitleTextView.contentDescription = pTitleContentDescription
    }
    fun setMessageContentDescription(pContentDescription: String?) {
        stampMessageView.contentDescription = pContentDescription
    }
    //endregion
}
