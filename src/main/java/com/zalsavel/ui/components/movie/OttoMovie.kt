/*
 * A LinearLayout that shows one looping Lottie animation, chosen from XML attributes or through
 * setMovieAnimation, with its layers recoloured by an illustration style. On construction it reads
 * its attributes and then calls setMovieAnimation. That call clears the child views, builds a new
 * LottieAnimationView that fills the layout, applies the style's colours and starts playback. The
 * current animation view and style are kept in fields, so the start, pause, resume and listener
 * methods act on whichever view is present and do nothing when there is none.
 */
package com.zalsavel.ui.components.movie

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.zalsavel.ui.components.illustration.OttoIllustrationStylesAttr
import com.torlatro.internallibgenerator.R

class OttoMovie @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in initAttributes, which init runs before initUI reads it, so swapping those two
     * calls would throw.
     */
    private lateinit var componentAttributes: OttoMovieAttr

    private var componentAnim: OttoMovieAnimations? = null

    /**
     * Kept so resumeMovieAnimation can apply the same colours again.
     */
    private var componentStyle: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT

    private var lottieAnimationView: LottieAnimationView? = null

    init {
        initAttributes(attrs)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // OttoMovieAttr recycles the typed array itself
        componentAttributes = OttoMovieAttr(context.obtainStyledAttributes(attrs, R.styleable.OttoMovie))
    }

    private fun initUI() {
        setMovieAnimation(componentAttributes.anim, componentAttributes.style)
    }

    /**
     * Every call discards the previous view and builds a new one. Passing a null animation leaves
     * the layout empty, and the control methods then do nothing.
     */
    fun setMovieAnimation(animation: OttoMovieAnimations?, style: OttoIllustrationStyles) {
        componentAnim = animation
        componentStyle = style
        removeAllViews()
        // Cleared first so that a null animation leaves no stale view for the control methods to
        // act on.
        lottieAnimationView = null
        animation?.let { anim ->
            val motionVideoLayout = LottieAnimationView(context).apply {
                // Loops forever, restarting from the first frame each time.
                repeatCount = LottieDrawable.INFINITE
                repeatMode = LottieDrawable.RESTART
                cancelAnimation()
                setAnimation(anim.rawRes)
                // Without caching, each rebuild loads the raw resource again.
                setCacheComposition(false)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            lottieAnimationView = motionVideoLayout
            addView(motionVideoLayout, 0)
            // Set after addView, so the animation fills the layout in both directions.
            lottieAnimationView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            // Colours are registered before playback starts, so no frame appears with the file's
            // own colours.
            setMovieAnimationStyle(style)
            startMovieAnimation()
        }
    }

    fun startMovieAnimation() {
        lottieAnimationView?.playAnimation()
    }

    fun isMovieAnimating(): Boolean {
        return lottieAnimationView?.isAnimating == true
    }

    fun resumeMovieAnimation() {
        // Registers the stored style's colour callbacks again before resuming.
        lottieAnimationView?.apply {
            componentStyle.let {
                setMovieAnimationStyle(it)
            }
            resumeAnimation()
        }
    }

    fun pauseMovieAnimation() {
        lottieAnimationView?.pauseAnimation()
    }

    fun removeMovieAnimationListeners() {
        lottieAnimationView?.removeAllAnimatorListeners()
    }

    /**
     * For each key path, takes a colour resource from the style's attributes and registers it for
     * stroke, fill and drop-shadow colour. A matched layer then takes that colour whichever of
     * these properties it uses; for example, FILL2 gets colorKeyFill for all three.
     */
    private fun setMovieAnimationStyle(movieStyle: OttoIllustrationStyles) {
        getMovieStyleAttribute(movieStyle).also { movieStyleAttributes ->
            for (movieKeyPath in OttoMovieKeyPaths.entries.toTypedArray()) {
                // This when covers every enum entry, so each new key path needs a branch here.
                val colorKey = when (movieKeyPath) {
                    OttoMovieKeyPaths.FILL, OttoMovieKeyPaths.FILL2, OttoMovieKeyPaths.FILL3 -> {
                        movieStyleAttributes.colorKeyFill
                    }

                    OttoMovieKeyPaths.SHADOW_FILL -> {
                        movieStyleAttributes.colorKeyShadow
                    }

                    OttoMovieKeyPaths.OUTLINE_STROKE, OttoMovieKeyPaths.OUTLINE_STROKE2, OttoMovieKeyPaths.OUTLINE_STROKE3 -> {
                        movieStyleAttributes.colorKeyOutLines
                    }
                }
                lottieAnimationView?.addValueCallback(
                    movieKeyPath.keyPath, LottieProperty.STROKE_COLOR
                ) {
                    // The resource is resolved against the current theme each time Lottie asks for
                    // the value.
                    ResourcesCompat.getColor(resources, colorKey, context.theme)
                }
                lottieAnimationView?.addValueCallback(
                    movieKeyPath.keyPath, LottieProperty.COLOR
                ) {
                    ResourcesCompat.getColor(resources, colorKey, context.theme)
                }
                lottieAnimationView?.addValueCallback(
                    movieKeyPath.keyPath, LottieProperty.DROP_SHADOW_COLOR
                ) {
                    ResourcesCompat.getColor(resources, colorKey, context.theme)
                }
            }
        }
    }

    /**
     * Reads the style's resource through the OttoIllustrationImage styleable, so style resources
     * must define those attributes.
     */
    private fun getMovieStyleAttribute(movieStyle: OttoIllustrationStyles): OttoIllustrationStylesAttr {
        return OttoIllustrationStylesAttr(
            context.obtainStyledAttributes(movieStyle.styleRes, R.styleable.OttoIllustrationImage)
        )
    }

}
