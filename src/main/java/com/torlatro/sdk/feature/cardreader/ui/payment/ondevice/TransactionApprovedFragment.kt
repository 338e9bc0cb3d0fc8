/*
 * Shows the approved-payment screen and then, if card removal was signalled, a remove-card prompt.
 * onCreate holds back the entry transition for up to one second, and onApproved releases it once
 * the icon and text are set. onApproved picks a thank-you or approved drawable depending on
 * whether a tip was given. In normal contrast it plays that drawable as an animation, and the
 * animation's end callback reads the flag set by onWaitingCardRemoval. stopAnimations clears that
 * callback when the view is destroyed or the fragment detaches.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.concurrent.TimeUnit

/**
 * Displays payment approved with optional tips
 */
class TransactionApprovedFragment : PaymentFragment() {

    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var rootView: ViewGroup
    private lateinit var subTitle: TextView
    /**
     * Kept so stopAnimations can reach it; it stays null in high-contrast mode, where a static
     * drawable is shown instead.
     */
    private var transactionApprovedAnimation: AnimatedVectorDrawableCompat? = null
    /**
     * Set by onWaitingCardRemoval and read once the approved icon has finished, where it decides
     * whether showRemoveCard runs.
     */
    private var shouldShowRemoveCard = false
    private var approvedAnimationDone = false

    /**
     * Lets a plain lambda run on animation end; the callback stays registered until
     * clearAnimationCallbacks in stopAnimations.
     */
    private fun AnimatedVectorDrawableCompat.doOnEnd(onEnd: () -> Unit) =
        registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                onEnd()
            }
        })

    private fun showRemoveCard() {
        context?.let { context ->
            val transition = TransitionInflater.from(context)
                .inflateTransition(R.transition.payment_remove_card_enter)
            // The delayed transition must begin before the views below change, so that the icon,
            // title and subtitle changes play with the inflated enter transition.
            TransitionManager.beginDelayedTransition(rootView, transition)
            RepeatableAnimatedVectorDrawable(
                icon,
                R.drawable.payment_remove_card_animation,
            ).start()
            // The roles swap: the title becomes the remove-card prompt and the subtitle repeats
            // the approved text. The subtitle is forced visible because onApproved hides it when
            // there is no tip.
            title.text = getString(R.string.remove_card_text)
            subTitle.visibility = View.VISIBLE
            subTitle.text = getString(R.string.payment_approved_text)
        }
    }

    private fun stopAnimations() {
        // Callbacks are cleared before stopping, so showRemoveCard can no longer run from this
        // animation once teardown starts.
        transactionApprovedAnimation?.clearAnimationCallbacks()
        transactionApprovedAnimation?.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onApproved calls startPostponedEnterTransition after filling in the content; the
        // one-second timeout lets the transition start even if that never happens.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.payment_fragment_transaction_approved, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These lateinit views must be bound before onApproved or showRemoveCard touches them.
        this.rootView = view.findViewById(R.id.payment_approved_transaction_root)
        this.icon = view.findViewById(R.id.payment_reader_approved_icon)
        this.title = view.findViewById(R.id.payment_reader_approved_title)
        this.subTitle = view.findViewById(R.id.payment_reader_thankyou_title)
    }

    override fun onApproved(state: PaymentViewModel.State.Approved) {
        val context = context ?: return

        // Only a GratuityInfo.Value counts as a tip; any other gratuity, or null, gives 0. For
        // example, an amount of 150 picks the thank-you drawable and shows the subtitle, while 0
        // picks the approved drawable and hides it.
        val amount = (state.info.gratuity as? GratuityInfo.Value)?.amount ?: 0L
        val theme = if (amount > 0)
            R.attr.contrast_drawable_thankyou
        else
            R.attr.contrast_drawable_approved
        // The theme attribute is resolved to a drawable id through the activity theme; with no
        // activity or no resolved id, the icon is left untouched.
        activity?.theme?.obtainResourceId(theme)?.let {
            // The same resource id is used both ways: as a static drawable in high contrast, and
            // as an animated vector otherwise.
            if (context.theme.isHighContrast) {
                approvedAnimationDone = true
                icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        it,
                        activity?.theme
                    )
                )
            } else {
                // create may return null, in which case the icon and the end callback are both
                // skipped.
                approvedAnimationDone = false
                transactionApprovedAnimation = AnimatedVectorDrawableCompat.create(context, it)
                transactionApprovedAnimation?.let { vectorDrawable ->
                    vectorDrawable.doOnEnd {
                        approvedAnimationDone = true
                        if (shouldShowRemoveCard) {
                            showRemoveCard()
                        }
                    }
                    icon.setImageDrawable(vectorDrawable)
                    // The animation starts 400 ms after the drawable is shown.
                    icon.postDelayed({ vectorDrawable.start() }, 400)
                }
            }
        }
        title.text =
            getString(R.string.payment_approved_text)
        subTitle.setVisibilityVisibleOrGone(amount > 0)
        subTitle.text =
            getString(R.string.payment_tips_thankyou_text)
        // Releases the entry transition postponed in onCreate.
        startPostponedEnterTransition()
        if (approvedAnimationDone && shouldShowRemoveCard) {
            showRemoveCard()
        }
    }

    override fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {
        // The prompt appears now if the approved icon has finished, else when its animation ends.
        shouldShowRemoveCard = true
        if (approvedAnimationDone) {
            showRemoveCard()
        }
    }

    override fun onDestroyView() {
        stopAnimations()
        super.onDestroyView()
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    /**
     * The companion is itself a no-arg function, so the class name can be passed or called as a
     * fragment factory.
     */
    companion object Factory : () -> TransactionApprovedFragment {
        override fun invoke(): TransactionApprovedFragment {
            return TransactionApprovedFragment()
        }
    }
}
