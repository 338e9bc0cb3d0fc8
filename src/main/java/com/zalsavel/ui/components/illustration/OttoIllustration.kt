package com.zalsavel.ui.components.illustration

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.internallibgenerator.R

/**
 * A custom image view [androidx.appcompat.widget.AppCompatImageView] which managed color change of the internal paths.
 * @param context the context if the view ([Context])
 * @param attrs the attrs ([AttributeSet])
 * @param defStyleAttr the attr style id ([Int])
 */
class OttoIllustration @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Assigned by initAttributes in init before initUI reads it. Reversing those two calls would
     * make initUI throw UninitializedPropertyAccessException.
     */
    private lateinit var componentAttributes: OttoIllustrationAttr

    init {
        // Must run before initUI, which reads componentAttributes.
        initAttributes(attrs)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.OttoIllustration)
        componentAttributes = OttoIllustrationAttr(array)
    }

    private fun initUI() {
        // If i_image is missing or out of range, image is null and no drawable is set here. The
        // view keeps whatever AppCompatImageView loaded from its own attributes.
        componentAttributes.image?.let { drawable ->
            setImageAndStyle(drawable, componentAttributes.style)
        }
    }

    /**
     * Function to set the image and style
     * @param image image as [OttoIllustrationImages]
     * @param style style as [OttoIllustrationStyles]
     */
    fun setImageAndStyle(image: OttoIllustrationImages, style: OttoIllustrationStyles) {
        // Theme attributes referenced by the vector's paths resolve against this wrapped theme.
        // The view's own context theme stays unchanged.
        val styledContext = ContextThemeWrapper(context, style.styleRes)
        // VectorDrawableCompat.create returns null if inflation fails, and setImageDrawable(null)
        // then clears the image.
        setImageDrawable(
            VectorDrawableCompat.create(
                context.resources, image.drawableRes, styledContext.theme
            )
        )
    }

}
