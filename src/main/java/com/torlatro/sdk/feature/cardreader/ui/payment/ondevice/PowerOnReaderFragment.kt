/*
 * Shows the screen that asks the user to switch on an external card reader: when the payment state
 * says the reader is off, it shows that reader's image and an arrow animation for its model. The
 * views are looked up in onViewCreated, so onReaderIsSwitchedOff relies on that having run first.
 * onCreate postpones the enter transition for up to one second, and it is released once the state
 * has been drawn. The animation starts only when that transition ends, so it does not play while
 * the screen is still coming in. The back button sends a Cancel intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

internal class PowerOnReaderFragment : PaymentFragment() {
    companion object Factory : () -> PowerOnReaderFragment {
        override operator fun invoke() = PowerOnReaderFragment()
    }

    private lateinit var readerImage: ImageView
    private lateinit var readerBackground: View
    private lateinit var powerOnAnimationTop: ImageView
    private lateinit var powerOnAnimationSide: ImageView
    private lateinit var powerOnAnimationV3: ImageView
    /**
     * Holds the drawable currently shown. Each switched-off state creates a new one, so the old
     * one is stopped before this field is replaced.
     */
    private var animation: AnimatedVectorDrawableCompat? = null
    private var enterTransitionEnded = false

    private fun onNotReaderIsSwitchedOff() {
        animation?.clearAnimationCallbacks()
        animation?.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // enterTransition is untyped, so the safe cast leaves t null when no androidx Transition
        // is set, and then no listener is attached.
        val t = enterTransition as? Transition
        enterTransitionEnded = t == null
        t?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                // Reads the field when the transition ends, so it starts whichever drawable
                // onReaderIsSwitchedOff installed last, or does nothing if there is none yet.
                enterTransitionEnded = true
                animation?.start()
            }
        })
        // Holds the enter transition until startPostponedEnterTransition in onReaderIsSwitchedOff,
        // or until one second passes if no state arrives.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payment_fragment_power_on, container, false)
    }

    override fun currentReaderBackground() = 2

    override fun onReaderIsSwitchedOff(state: PaymentViewModel.State.ReaderIsSwitchedOff) {
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)

        // error throws IllegalStateException for the touch and terminal models, so only V1, V2 and
        // V3 get past this point.
        val buttonAnimation = when (state.cardReaderInfo.model) {
            ReaderModel.DatecsV1 -> R.drawable.anim_datecs_v1_power_on_arrow
            ReaderModel.DatecsV2 -> R.drawable.anim_datecs_v2_power_on_arrow
            ReaderModel.DatecsV3 -> R.drawable.anim_datecs_v3_power_on_arrow
            ReaderModel.DatecsTouchV1, ReaderModel.DatecsTerminal2 -> error("Internal reader should not be navigated to power on flow")
        }
        animation?.stop()
        animation = AnimatedVectorDrawableCompat.create(requireContext(), buttonAnimation)

        // V3 draws its arrow in its own view, and the other models use the top view. The side view
        // is hidden in every case.
        when (state.cardReaderInfo.model) {
            ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsTouchV1,
            ReaderModel.DatecsTerminal2 -> {
                powerOnAnimationV3.visibility = View.INVISIBLE
                powerOnAnimationSide.visibility = View.INVISIBLE
                powerOnAnimationTop.visibility = View.VISIBLE
                powerOnAnimationTop.setImageDrawable(animation)
            }
            ReaderModel.DatecsV3 -> {
                powerOnAnimationV3.visibility = View.VISIBLE
                powerOnAnimationSide.visibility = View.INVISIBLE
                powerOnAnimationTop.visibility = View.INVISIBLE
                powerOnAnimationV3.setImageDrawable(animation)
            }
        }
        if (enterTransitionEnded) animation?.start()
        // The postponed transition is released only now that the image and animation are in place.
        startPostponedEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readerImage = view.findViewById(R.id.payment_power_on_reader_image)
        readerBackground = view.findViewById(R.id.payment_power_on_reader_background)
        powerOnAnimationTop = view.findViewById(R.id.payment_power_on_animation_top)
        powerOnAnimationSide = view.findViewById(R.id.payment_power_on_animation_side)
        powerOnAnimationV3 = view.findViewById(R.id.payment_power_on_animation_v3)

        view.findViewById<View>(R.id.back_button).setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
    }
}
