/*
 * Shows the remove-card screen of an on-reader payment with a looping icon animation. The layout
 * is inflated and the icon bound first. The animation is built and started only when the
 * WaitingCardRemoval state arrives, which also releases the postponed enter transition. The
 * animation is stopped when the view is destroyed.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId

import java.util.concurrent.TimeUnit

internal class RemoveCardFragment : OnReaderPaymentFragment() {

    private lateinit var iconView: ImageView
    /**
     * Null until onWaitingCardRemoval runs, and it stays null if the theme gives no remove-card
     * drawable.
     */
    private var animatable: RepeatableAnimatedVectorDrawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the enter transition waiting for the removal state, with a one-second fallback.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.payment_fragment_onreader_remove_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iconView = view.findViewById(R.id.payment_remove_card_icon)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        animatable?.stop()
    }

    override fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {
        // The drawable comes from the theme attribute. If the context or the attribute is missing,
        // nothing animates, but the transition below still starts.
        animatable = context?.theme?.obtainResourceId(R.attr.contrast_drawable_remove_card)
            ?.let { RepeatableAnimatedVectorDrawable(iconView, it) }
        animatable?.start()
        startPostponedEnterTransition()
    }

    companion object Factory : () -> RemoveCardFragment {
        override fun invoke() = RemoveCardFragment()
    }
}
