package com.zalsavel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import com.torlatro.internallibgenerator.R

/**
 * A dialog fragment that adapt its size based on screen size
 *
 * On small screen it will be fullscreen while it will be floating on big screen
 */
abstract class AutoSizeDialogFragment : DialogFragment() {

    /**
     * The style is set in the initializer so it applies before the dialog is created. Passing 0 as
     * the theme leaves the choice to getTheme() below.
     */
    init {
        setStyle(STYLE_NO_FRAME, 0)
    }

    /**
     * Lazy because requireContext() only works once the fragment is attached. The first read must
     * come after attach, or it throws.
     */
    val isLargeScreen by lazy { requireContext().resources.getBoolean(R.bool.screen_size_large) }

    override fun getTheme(): Int {
        return if (isLargeScreen) {
            R.style.DialogComponent_Otto_Floating_Light
        } else {
            R.style.DialogComponent_Otto_Fullscreen
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Every subclass shares the dialog_auto_size wrapper. The subclass layout is attached into
        // its contentViewGroup, which makes a merge root usable.
        val rootView = inflater.inflate(R.layout.dialog_auto_size, container, false) ?: return null

        inflater.inflate(getMergeLayoutRes(), rootView.findViewById<View>(R.id.contentViewGroup) as ViewGroup, true)
        return rootView
    }

    @LayoutRes
    protected abstract fun getMergeLayoutRes(): Int

    /**
     * Set window animations:
     * When small screen windowAnimations is set to slide from the bottom
     * When large screen the window is floating. It fades in and out when opening/closing
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        if (isLargeScreen) {
            dialog?.window?.attributes?.let {
                it.windowAnimations = R.style.DialogComponent_Otto_Fade_Animation
            }
        } else {
            dialog?.window?.attributes?.let {
                it.windowAnimations = R.style.DialogComponent_Otto_Slide_Bottom_Animation
            }
        }
    }
}
