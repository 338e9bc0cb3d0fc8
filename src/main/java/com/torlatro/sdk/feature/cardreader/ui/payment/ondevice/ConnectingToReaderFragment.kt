/*
 * Shows the reconnecting screen while the payment view model reports that a reader is being
 * connected, configured or woken up. onCreate postpones the enter transition and flags the first
 * state call. The first of onConnectingToReader or onWakingUpReader fills the views, sets up the
 * previous reader background and releases the transition; later calls animate only the description
 * swap. Both handlers leave a postponedAnimation that the enter transition's end listener runs to
 * start the looping pulse animation. onDestroyView stops the pulse and drops the pending callback.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

class ConnectingToReaderFragment : PaymentFragment() {

    companion object Factory : (() -> ConnectingToReaderFragment) {
        override operator fun invoke(): ConnectingToReaderFragment = ConnectingToReaderFragment()
    }

    /**
     * These views are bound in onViewCreated, so the state handlers must not run before it;
     * reading any of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var paymentRootView: ViewGroup
    private lateinit var readerImage: ImageView
    private lateinit var pulseAnimationImage: ImageView
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var connectingDescription: TextView
    private lateinit var wakingUpDescription: TextView

    private lateinit var presentCardAnimationHelper: View
    private lateinit var readerPreviousBackground: ImageView

    /**
     * Non-null only while the pulse animation exists; startPulseAnimation creates it once and
     * stopAnimationsAndCleanUp resets it.
     */
    private var animation: AnimatedVectorDrawableCompat? = null
    /**
     * Work to run when the enter transition ends, replaced on every state call so only the latest
     * one runs.
     */
    private var postponedAnimation: (() -> Unit)? = null

    /**
     * True from onCreate until the first state handler has configured and released the enter
     * transition.
     */
    private var isAnimationPostponed = false

    override internal fun currentReaderBackground(): Int {
        return 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.payment_fragment_restoring_connection,
            container,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Waits up to one second for a state handler to call startPostponedEnterTransition before
        // the transition starts anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        (enterTransition as? Transition)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                postponedAnimation?.invoke()
            }
        })
        isAnimationPostponed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        paymentRootView = view.findViewById(R.id.payment_reconnect_root_view)
        readerImage = view.findViewById(R.id.payment_connecting_reader_image)
        pulseAnimationImage = view.findViewById(R.id.payment_pulse_animation)
        title = view.findViewById(R.id.payment_connecting_title)
        subtitle = view.findViewById(R.id.payment_connecting_sub_title)
        connectingDescription = view.findViewById(R.id.payment_connecting_description)
        wakingUpDescription = view.findViewById(R.id.payment_wake_up_description)
        readerPreviousBackground =
            view.findViewById(R.id.payment_connecting_previous_reader_background)
        presentCardAnimationHelper =
            view.findViewById(R.id.payment_connecting_enter_from_present_card_animation_helper)
        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopAnimationsAndCleanUp()
    }

    override fun onConnectingToReader(state: PaymentViewModel.State.ConnectingToReader) {
        bindViewContent(state.cardReaderInfo, state.configuring)
        postponedAnimation = {
            startPulseAnimation()
        }
        // The first state after onCreate builds the enter-transition background and releases the
        // postponed transition; later states instead animate the description change within the
        // root view.
        if (isAnimationPostponed) {
            configureEnterTransition(state.info)
            startPostponedEnterTransition()
            isAnimationPostponed = false
        } else {
            val transition = TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.payment_reconnect_description_animation)
            // Ending any running transition first keeps quick successive states from stacking
            // animations on the same root.
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(paymentRootView, transition)
        }
        connectingDescription.visibility = View.VISIBLE
        wakingUpDescription.visibility = View.INVISIBLE
    }

    override fun onWakingUpReader(state: PaymentViewModel.State.WakingUpReader) {
        bindViewContent(state.cardReaderInfo, false)
        // Same first-call and later-call split as onConnectingToReader, with the waking-up text
        // shown instead.
        if (isAnimationPostponed) {
            configureEnterTransition(state.info)
            startPostponedEnterTransition()
            isAnimationPostponed = false
        } else {
            val transition = TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.payment_reconnect_description_animation)
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(paymentRootView, transition)
        }
        connectingDescription.visibility = View.INVISIBLE
        wakingUpDescription.visibility = View.VISIBLE
        postponedAnimation = {
            startPulseAnimation()
        }
        startPostponedEnterTransition()
    }

    /**
     * Picks the reader picture from model and colour, then sets the title. While configuring, the
     * title says so and the subtitle is blank; otherwise the subtitle shows the reader name. For
     * the spaced description, a name "AB" becomes " A B ", because replacing the empty match
     * inserts a space at every character boundary.
     */
    private fun bindViewContent(cardReaderInfo: SelectedReaderInfo, configuring: Boolean) {
        val readerResources = cardReaderInfo.model.toReaderResources(cardReaderInfo.color)
        this.readerImage.setImageResource(readerResources.image)
        title.visibility = View.VISIBLE
        if (configuring) {
            title.setText(R.string.payment_configuring_reader)
            subtitle.text = ""
        } else {
            title.setText(R.string.payment_reconnecting_reader_title)
            subtitle.text = cardReaderInfo.name
        }
        // a11y: space out the characters of the name so they are read one by one
        subtitle.contentDescription = cardReaderInfo.name.replace("", " ")
    }

    /**
     * Picks the drawable for the earlier screen's background from the value of
     * previousReaderBackground(). 3 gives the tipping circle. 4 gives the additional-check circle
     * during an SCA challenge and the present-card circle otherwise. Any other value leaves the
     * image empty and invisible.
     */
    private fun configureEnterTransition(info: TransactionInfo) {
        val previousAnimation = previousReaderBackground()
        val animationDrawable = when (previousAnimation) {
            3 -> {
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.payment_circle_tipping,
                    null
                )
            }
            4 -> {
                if (info.cardEntryStatus == CardEntryStatus.ScaChallenge) {
                    VectorDrawableCompat.create(
                        resources,
                        R.drawable.payment_circle_additional_check_card,
                        null
                    )
                } else {
                    VectorDrawableCompat.create(
                        resources,
                        R.drawable.payment_circle_present_card,
                        null
                    )
                }
            }
            else -> null
        }

        readerPreviousBackground.setImageDrawable(animationDrawable)

        readerPreviousBackground.visibility = if (animationDrawable != null) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        // Outside an SCA challenge the helper view's id is removed, so nothing that looks the view
        // up by that id finds it afterwards.
        if (info.cardEntryStatus != CardEntryStatus.ScaChallenge) {
            presentCardAnimationHelper.id = View.NO_ID
        }
    }

    /**
     * The first call creates the drawable and starts it; later calls do nothing while it exists.
     * Each time the animation ends, its callback posts a new start on the next animation frame, so
     * it loops until cleaned up.
     */
    fun startPulseAnimation() {
        if (animation == null) {
            animation = AnimatedVectorDrawableCompat.create(
                requireContext(),
                R.drawable.payment_reconnect_pulse_animation
            )
            pulseAnimationImage.setImageDrawable(animation)
            animation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    pulseAnimationImage.postOnAnimation {
                        animation?.start()
                    }
                }
            })
            animation?.start()
        }
    }

    private fun stopAnimationsAndCleanUp() {
        // Callbacks are cleared before stopping so the end callback cannot post another start.
        // Nulling the fields lets a recreated view start a fresh animation and keeps a stale
        // postponedAnimation from running.
        animation?.clearAnimationCallbacks()
        animation?.stop()
        animation = null
        pulseAnimationImage.setImageDrawable(null)
        postponedAnimation = null
    }
}
