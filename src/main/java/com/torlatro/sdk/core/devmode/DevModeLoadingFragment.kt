/*
 * Shows a dev-mode placeholder screen built in code, with no layout resource: a frame holding a
 * single progress bar.
 */
package com.torlatro.sdk.core.devmode

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

/**
 * A dev-mode screen shown while a mocked flow "works".
 */
class DevModeLoadingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            // Wrap-content size with CENTER gravity places the bar in the middle of the frame.
            addView(ProgressBar(context), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
        }
}
