package com.torlatro.sdk.feature.cardreader.ui.transition

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility

/**
 * Slides appearing targets up into place from [setDelta] pixels below it; pair it with a fade to
 * bring a text in.
 */
class SlideIn : Visibility() {

    private var delta = 0f

    init {
        mode = MODE_IN
    }

    fun setDelta(delta: Float) {
        this.delta = delta
    }

    override fun onAppear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.translationY + delta, view.translationY)
}
