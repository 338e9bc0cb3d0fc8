/*
 * A vertically stacked, centered loader view that shows an animated spinner above an optional
 * description and is configured from XML attributes. Construction reads the attributes, inflates
 * the layout, then applies the values through the public setters, which can also be called later.
 * The spinner is an animated vector drawable that loops by restarting itself from an end callback.
 * The callback is registered and the drawable started only while the system animator duration
 * scale is non-zero. Attaching to the window re-arms the loop, and detaching removes it and stops
 * the drawable.
 */
package com.zalsavel.ui.components.loader

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoLoaderComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {
    /**
     * Replaced on each setSpinnerSize call; the loop callback and the attach and detach handlers
     * all act on whichever drawable is current.
     */
    private var spinnerAVD: AnimatedVectorDrawableCompat? = null
    
    private var descriptionText: String? = null
    /**
     * An absent attribute yields SIZE_SMALL (value 0), but an unmatched value such as 5 yields
     * SIZE_MEDIUM through findByValue.
     */
    private var spinnerSize: LoaderSpinnerSizes = LoaderSpinnerSizes.SIZE_SMALL
    private var spinnerContentDescription: String? = null
    private var descriptionContentDescription: String? = null

    // Restarts the spinner each time it ends so the animation loops
    private val spinnerAnimationCallback: Animatable2Compat.AnimationCallback = object : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable) {
            super.onAnimationEnd(drawable)
            // From API 25 the restart is immediate; below that it is posted to spinnerView and
            // runs on a later pass of the main thread's message queue.
            if (Build.VERSION.SDK_INT >= 25) spinnerAVD?.start()
            else spinnerView.post { spinnerAVD?.start() }
        }
    }

    /**
     * Attributes must be read before initUI applies them, and inflation must come before initUI
     * because the setters look up child views by id.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    /**
     * Looked up on every access, so this is usable only after inflateView has added the layout's
     * children.
     */
    val spinnerView: ImageView
        get() = findViewById(R.id.loader_spinner_imageview)

    val descriptionView: TextView
        get() = findViewById(R.id.loader_description_textview)

    private fun initAttributes(attrs: AttributeSet?) {
        // When a string attribute is unset, getString returns null, and the later setters accept
        // null.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.OttoLoaderComponent)
        try {
            descriptionText = ta.getString(R.styleable.OttoLoaderComponent_loader_descriptionText)
            spinnerSize = LoaderSpinnerSizes.findByValue(
                ta.getInt(
                    R.styleable.OttoLoaderComponent_loader_spinnerSize,
                    LoaderSpinnerSizes.SIZE_SMALL.value
                )
            )
            descriptionContentDescription = ta.getString(
                R.styleable.OttoLoaderComponent_loader_descriptionContentDescription
            )
            spinnerContentDescription = ta.getString(
                R.styleable.OttoLoaderComponent_loader_spinnerContentDescription
            )
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            ta.recycle()
        }
    }

    private fun inflateView(context: Context) {
        // Passing this as the root attaches the layout's children directly to this view.
        inflate(context, R.layout.component_loader, this)
        this.orientation = VERTICAL
        this.gravity = Gravity.CENTER
    }
    
    private fun initUI() {
        setDescriptionText(descriptionText)
        setSpinnerSize(spinnerSize)
        setSpinnerContentDescription(spinnerContentDescription)
        setDescriptionContentDescription(descriptionContentDescription)
    }

    fun setDescriptionText(text: String?) {
        descriptionView.text = text
        descriptionView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    fun setSpinnerSize(spinnerSizes: LoaderSpinnerSizes) {
        // Small uses its own drawable, while medium and large share anim_spinner and differ only
        // in their container dimension.
        val dimen: Int = when (spinnerSizes) {
            LoaderSpinnerSizes.SIZE_SMALL -> {
                spinnerAVD = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_spinner_small)
                resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_small)
            }
            LoaderSpinnerSizes.SIZE_MEDIUM -> {
                spinnerAVD = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_spinner)
                resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_medium)
            }
            LoaderSpinnerSizes.SIZE_LARGE -> {
                spinnerAVD = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_spinner)
                resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_large)
            }
        }

        spinnerView.setImageDrawable(spinnerAVD)
        // With animations disabled, the drawable is still shown but stays static.
        if(areAnimationsEnabled()) {
            spinnerAVD?.registerAnimationCallback(spinnerAnimationCallback)
            spinnerAVD?.start()
        }

        // The inflated layout params are edited in place, so requestLayout is needed for the new
        // square size to take effect.
        val layoutParams: ViewGroup.LayoutParams = spinnerView.layoutParams
        layoutParams.width = dimen
        layoutParams.height = dimen
        spinnerView.requestLayout()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The callback is removed before stop, so ending the animation here cannot trigger the
        // restart.
        spinnerAVD?.unregisterAnimationCallback(spinnerAnimationCallback)
        spinnerAVD?.stop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-registering the loop callback and starting again lets the spinner run after re-attach.
        if (areAnimationsEnabled()) {
            // Removing the callback first keeps at most one registration, even when setSpinnerSize
            // already registered it.
            spinnerAVD?.unregisterAnimationCallback(spinnerAnimationCallback)
            spinnerAVD?.registerAnimationCallback(spinnerAnimationCallback)
            // This skips a restart when the drawable is already running, for example when it was
            // started by setSpinnerSize before the first attach.
            if (spinnerAVD?.isRunning != true) spinnerAVD?.start()
        }
    }

    fun setSpinnerContentDescription(contentDescription: String?) {
        spinnerView.contentDescription = contentDescription
    }

    /**
     * Passing null clears the accessibility label.
     */
    fun setDescriptionContentDescription(contentDescription: String?) {
        descriptionView.contentDescription = contentDescription
    }

    private fun areAnimationsEnabled(): Boolean {
        // The scale defaults to 1.0 if the setting is absent; only exactly 0 counts as disabled,
        // so a scale of 0.5 still animates.
        val animationDurationScale: Float = Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f)

        return animationDurationScale != 0.0f
    }
}
