/*
 * Runs the card-presentation screen of an on-device payment. It reacts to view-model states for
 * presenting a card, a card having been presented and choosing among payment apps, and updates the
 * amount, installments, prompt text and animated reader artwork for each. onCreate postpones the
 * enter transition and sets isAnimationScheduled; while that flag is set, the state handlers store
 * their animation work in scheduledCardAnimation and start the postponed transition, and the
 * transition's end listener runs the stored lambda. Animations come from ConstraintSet changes on
 * readerImage plus delayed ChangeBounds transitions, with follow-up drawables started in
 * transition-end callbacks only while the fragment is at least RESUMED. User actions go back
 * through viewIntent, and stopAnimations tears everything down when the view is destroyed or the
 * fragment detaches.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.BatteryStatus
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.AnimatableRestarter
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import java.util.concurrent.TimeUnit

private val Log.Companion.PresentCardFragment: Log by lazy { Log["PresentCardFragment"] }

/**
 * The state handlers read lateinit views that are only bound in onViewCreated, so they must not
 * run before it.
 */
internal class PresentCardFragment : PaymentFragment() {

    /**
     * Pulse or chip-card drawable shown in backgroundAnimationView; held so it can be stopped and
     * its restart callbacks cleared.
     */
    private var backgroundAnimation: AnimatedVectorDrawableCompat? = null
    /**
     * Looping contactless card drawable shown in frontAnimationView, held for the same teardown.
     */
    private var frontAnimation: AnimatedVectorDrawableCompat? = null
    private lateinit var frontAnimationView: ImageView
    private lateinit var backgroundAnimationView: ImageView
    private lateinit var installmentsOptionView: TextView
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var readerImage: ImageView
    private lateinit var cardPresentType: TextView
    private lateinit var groupdConaclessProviders: View
    private lateinit var footerContentDescriptionView: View
    private lateinit var batteryIcon: ImageView
    private lateinit var accessibilityGroup: View
    private lateinit var readerBackground: ImageView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var readerDeprecationBanner: View
    private lateinit var paymentRoot: ConstraintLayout
    private lateinit var appListDialog: View
    private lateinit var appListOverlay: View
    private lateinit var appListAdapter: AppTypesAdapter
    /**
     * True from onCreate until the enter transition ends; while true, state handlers defer their
     * animations instead of running them at once.
     */
    private var isAnimationScheduled = false
    /**
     * Deferred animation work. Each handler overwrites it, so only the latest state's lambda
     * survives; the enter-transition end listener runs it and stopAnimations clears it.
     */
    private var scheduledCardAnimation: (() -> Unit)? = null
    /**
     * Spinner that replaces the front animation once a card is read; rebuilt on every
     * showCardReadingProgress call.
     */
    private var progressDrawable: CircularProgressDrawable? = null

    /**
     * Shows the card-read state. While the enter transition is pending, readerBackground is
     * emptied and the battery icon and progress sequence wait for the transition to end. Otherwise
     * the prompt circle (SCA or present-card) goes into the previous-background view and the
     * progress sequence starts at once.
     */
    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        appListOverlay.isGone = true
        appListDialog.isGone = true

        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)

        readerPreviousBackground.isVisible = true

        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount()))
        setInstallments(state.info)
        setCardRequestMessage(state.cardReaderInfo, state.info)
        // isInvisible rather than isGone keeps the providers' layout space, so the views
        // constrained around them don't shift.
        groupdConaclessProviders.isInvisible = true

        if (isAnimationScheduled) {
            readerBackground.setImageDrawable(null)
            scheduledCardAnimation = {
                showBatteryIconIfNeeded(state.cardReaderInfo)
                showCardReadingProgress()
            }
            startPostponedEnterTransition()
        } else {
            scheduledCardAnimation = null
            // The prompt circle sits in the previous-background view so it stays on screen while
            // readerBackground later receives the card-presented animation.
            readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(
                resources,
                if (state.info.cardEntryStatus == CardEntryStatus.ScaChallenge) {
                    R.drawable.payment_circle_additional_check_card
                } else {
                    R.drawable.payment_circle_present_card
                },
                null
            ))
            showCardReadingProgress()
            showBatteryIconIfNeeded(state.cardReaderInfo)
        }
    }

    /**
     * Shows the prompt to present a card and picks a contactless or insert animation, deferring it
     * while the enter transition is pending.
     */
    override fun onPresentCard(state: PaymentViewModel.State.PresentCard) {
        readerDeprecationBanner.isGone = true
        appListOverlay.isGone = true
        appListDialog.isGone = true

        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        readerPreviousBackground.isVisible = true
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount()))
        setInstallments(state.info)
        setCardRequestMessage(state.cardReaderInfo, state.info)

        // Contactless is offered only when the reader supports it and the reader isn't asking for
        // a chip or an SCA check. For example, a contactless reader with PresentChip gives false,
        // so the providers are hidden and the insert animation is chosen.
        val hasContactless = state.cardReaderInfo.capabilities.hasContactless &&
            state.info.cardEntryStatus != CardEntryStatus.ScaChallenge &&
            state.info.cardEntryStatus != CardEntryStatus.PresentChip
        groupdConaclessProviders.isInvisible = !hasContactless

        readerBackground.setImageDrawable(VectorDrawableCompat.create(
            resources,
            if (state.info.cardEntryStatus == CardEntryStatus.ScaChallenge) {
                R.drawable.payment_circle_additional_check_card
            } else {
                R.drawable.payment_circle_present_card
            },
            null
        ))
        // Stops a spinner left running by an earlier card-presented state.
        progressDrawable?.stop()

        if (isAnimationScheduled) {
            scheduledCardAnimation = {
                showBatteryIconIfNeeded(state.cardReaderInfo)
                if (hasContactless) {
                    showContactlessAimation(state.cardReaderInfo)
                } else {
                    showInsertCardAnimation(state.cardReaderInfo)
                }
            }
            startPostponedEnterTransition()
        } else {
            showBatteryIconIfNeeded(state.cardReaderInfo)
            if (hasContactless) {
                showContactlessAimation(state.cardReaderInfo)
            } else {
                showInsertCardAnimation(state.cardReaderInfo)
            }
        }
    }

    /**
     * Shows the app choice dialog over the current reader artwork; the spinner is stopped and the
     * front view emptied so nothing animates behind the dialog.
     */
    override fun onPaymentAppsList(state: PaymentViewModel.State.PaymentAppsList) {
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        readerPreviousBackground.isVisible = true
        frontAnimationView.setImageDrawable(null)

        progressDrawable?.stop()

        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount()))
        setInstallments(state.info)
        setCardRequestMessage(state.cardReaderInfo, state.info)
        appListOverlay.isVisible = true
        appListDialog.isVisible = true
        // The whole list is replaced, so the adapter is told that all rows changed.
        appListAdapter.apps = state.apps
        appListAdapter.notifyDataSetChanged()
    }

    /**
     * Opens the reader deprecation page, whose URL comes from the account-locale translations. If
     * no installed activity can view it, the error is logged and the screen stays as it is.
     */
    private fun onReaderDeprecationBannerClick() {
        val url = InternalDependencyHolder.instance.translations.translate(
            Translations.LocaleSource.Account,
            R.string.url_reader_deprecated
        )
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.PresentCardFragment.e("Error, no activity found to handle $url", e)
        }
    }

    /**
     * One row per app name. A row's position is its index in apps, and that index is what a tap
     * sends to the view model.
     */
    inner class AppTypesAdapter(val layoutInflater: LayoutInflater) :
        RecyclerView.Adapter<AppTypeViewHolder>() {

        var apps = emptyList<String>()

        override fun getItemCount() = apps.size

        fun update(apps: List<String>) {
            this.apps = apps
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: AppTypeViewHolder, position: Int) {
            val appType = apps[position]
            holder.textView.text = appType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppTypeViewHolder {
            val view = layoutInflater.inflate(R.layout.payment_item_app, parent, false)
            return AppTypeViewHolder(view)
        }
    }

    inner class AppTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val textView: TextView = view.findViewById(R.id.app_name)

        init {
            view.setOnClickListener {
                // The tapped row's index in apps, not its name, goes into SelectApp.
                viewIntent(PaymentViewModel.ViewIntent.SelectApp(adapterPosition))
            }
        }

        fun bind(name: String) {
            textView.text = name
        }
    }

    /**
     * Picks the prompt text from the entry status first and the reader capabilities second, sets
     * it as both text and content description, and switches to the error style for SCA.
     */
    private fun setCardRequestMessage(readerInfo: SelectedReaderInfo, transactionInfo: TransactionInfo) {
        val hasContactless = readerInfo.capabilities.hasContactless
        val hasMagstripe = readerInfo.capabilities.hasMagstripe
        // Order matters: the ScaChallenge and PresentChip statuses win over capabilities. For
        // example, a reader with contactless and magstripe under PresentChip still gets the
        // insert-card text, and a reader with neither capability falls to else.
        val nameRes = when {
            transactionInfo.cardEntryStatus == CardEntryStatus.ScaChallenge -> {
                R.string.payment_declined_sca_subtitle
            }
            transactionInfo.cardEntryStatus == CardEntryStatus.PresentChip -> {
                R.string.payment_reader_display_insert_card
            }
            hasContactless && hasMagstripe -> {
                R.string.payment_tap_or_insert_or_swipe_card
            }
            hasContactless && !hasMagstripe -> {
                R.string.payment_swipe_or_insert_card_text
            }
            else -> {
                R.string.payment_reader_display_insert_card
            }
        }
        cardPresentType.setText(nameRes)
        cardPresentType.contentDescription = getString(nameRes)
        TextViewCompat.setTextAppearance(
            cardPresentType,
            if (transactionInfo.cardEntryStatus == CardEntryStatus.ScaChallenge) {
                R.style.TextAppearance_Otto_LargeBoldError
            } else {
                R.style.TextAppearance_Otto_LargeBold
            }
        )
        // Moves screen-reader focus to the group so the new prompt is read out.
        accessibilityGroup.requestAccessibilityFocus()
    }

    /**
     * A null result from formatInstallments hides the line entirely; any other result is shown.
     */
    private fun setInstallments(transactionInfo: TransactionInfo) {
        val formatted = formatInstallments(transactionInfo)
        if (formatted != null) {
            installmentsOptionView.text = formatted
            installmentsOptionView.isVisible = true
        } else {
            installmentsOptionView.isGone = true
        }
    }

    /**
     * Loops the contactless card animation in front and a pulse behind. The White and Unknown
     * reader colours share one variant.
     */
    private fun showContactlessAimation(readerInfo: SelectedReaderInfo) {
        val animationId = when (readerInfo.color) {
            ReaderColor.Black -> {
                R.drawable.payment_contactless_card_black_animation
            }
            ReaderColor.Ocean -> {
                R.drawable.payment_contactless_card_ocean_animation
            }
            ReaderColor.White,
            ReaderColor.Unknown -> {
                R.drawable.payment_contactless_card_white_animation
            }
        }
        // Stops the loops of an earlier present-card state so they don't keep restarting unseen.
        frontAnimation?.clearAnimationCallbacks()
        frontAnimation?.stop()
        backgroundAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.stop()
        // create can return null, so the ?.apply blocks skip starting and callback registration in
        // that case.
        frontAnimation = AnimatedVectorDrawableCompat.create(requireContext(), animationId)
        frontAnimationView.setImageDrawable(frontAnimation)
        frontAnimation?.apply {
            start()
            registerAnimationCallback(AnimatableRestarter(frontAnimationView, this))
        }

        backgroundAnimation = AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.payment_contactless_pulse_animation
        )
        backgroundAnimationView.setImageDrawable(backgroundAnimation)
        backgroundAnimation?.apply {
            registerAnimationCallback(AnimatableRestarter(backgroundAnimationView, this))
            start()
        }
    }

    /**
     * Moves readerImage into the outer-area anchors, stops the contactless loops and animates the
     * move with ChangeBounds. Once the move ends, and the fragment is still resumed, the
     * colour-specific chip-card animation loops in the background view.
     */
    private fun showInsertCardAnimation(readerInfo: SelectedReaderInfo) {
        val animationId = when (readerInfo.color) {
            ReaderColor.Black -> {
                R.drawable.payment_chip_card_black_animation
            }
            ReaderColor.Ocean -> {
                R.drawable.payment_chip_card_ocean_animation
            }
            ReaderColor.White,
            ReaderColor.Unknown -> {
                R.drawable.payment_chip_card_white_animation
            }
        }
        // Cloning the current constraints means only the reader image's top and bottom anchors
        // change.
        val container = ConstraintSet()
        container.clone(paymentRoot)
        container.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.BOTTOM,
            R.id.payment_image_outer_area_center,
            ConstraintSet.TOP,
            0
        )
        container.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.TOP,
            R.id.payment_image_outer_area_above_top,
            ConstraintSet.BOTTOM,
            0
        )
        container.applyTo(paymentRoot)

        // Stops the contactless loops before the move so they don't keep restarting under the chip
        // animation.
        backgroundAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.stop()

        frontAnimation?.clearAnimationCallbacks()
        frontAnimation?.stop()

        val transitionSet = TransitionSet()
        transitionSet.addTransition(ChangeBounds())
        // The same duration resource drives the battery fade and the spinner hand-off, so the
        // steps line up.
        transitionSet.duration = resources.getInteger(
            R.integer.payment_enter_animation_duration
        ).toLong()

        transitionSet.addTarget(readerImage)
        transitionSet.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                // The transition can finish after the user has left. The RESUMED check avoids
                // requireContext on a detached fragment and avoids starting loops that nobody
                // sees.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    backgroundAnimation = AnimatedVectorDrawableCompat.create(requireContext(), animationId)
                    backgroundAnimationView.setImageDrawable(backgroundAnimation)
                    backgroundAnimation?.apply {
                        registerAnimationCallback(AnimatableRestarter(backgroundAnimationView, this))
                        start()
                    }
                }
            }
        })

        // applyTo has changed the layout params, but no layout pass has run yet, so the start
        // bounds captured here are still the old ones and ChangeBounds animates to the new
        // position.
        TransitionManager.beginDelayedTransition(paymentRoot, transitionSet)
    }

    /**
     * A low battery fades the icon in over the enter-animation duration; any other status removes
     * it from the layout.
     */
    private fun showBatteryIconIfNeeded(readerInfo: SelectedReaderInfo) {
        if (readerInfo.batteryStatus == BatteryStatus.LowLevel) {
            // Alpha is zeroed before the icon becomes visible, so it never flashes at full opacity
            // before the fade.
            batteryIcon.alpha = 0.0f
            batteryIcon.isVisible = true
            val animator = ObjectAnimator.ofFloat(batteryIcon, "alpha", 0.0f, 1.0f).apply {
                duration = resources.getInteger(R.integer.payment_enter_animation_duration).toLong()
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // onAnimationEnd also runs on cancel, so the icon always ends fully opaque.
                    batteryIcon.alpha = 1.0f
                }
            })
            animator.start()
        } else {
            batteryIcon.isGone = true
        }
    }

    /**
     * Plays the hand-off after a card is read. It builds the spinner, stops the pulse and moves
     * readerImage into the inner-area anchors. When the move ends, it plays the card-presented
     * circle and fades out the front animation, and when the fade ends it installs the spinner.
     */
    private fun showCardReadingProgress() {
        progressDrawable = CircularProgressDrawable(requireContext()).apply {
            strokeWidth = resources.getDimension(R.dimen.card_reading_progress_stroke)
            setColorSchemeColors(ResourcesCompat.getColor(resources, R.color.progressIndicator, null))
        }

        backgroundAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.stop()

        backgroundAnimationView.setImageDrawable(null)

        val container = ConstraintSet()
        container.clone(paymentRoot)
        container.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.BOTTOM,
            R.id.payment_image_inner_area_bottom,
            ConstraintSet.TOP,
            0
        )
        container.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.TOP,
            R.id.payment_image_inner_area_top,
            ConstraintSet.BOTTOM,
            0
        )
        container.applyTo(paymentRoot)

        val transitionSet = TransitionSet()
        val changeBounds = ChangeBounds()
        // Here the target is set on the ChangeBounds itself, so only readerImage's bounds are
        // animated.
        changeBounds.addTarget(readerImage)
        transitionSet.addTransition(changeBounds)
        transitionSet.duration = resources.getInteger(R.integer.payment_enter_animation_duration).toLong()

        transitionSet.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    val drawable = AnimatedVectorDrawableCompat.create(
                        requireContext(),
                        R.drawable.payment_circle_card_presented_animation
                    )
                    readerBackground.setImageDrawable(drawable)
                    val animator = ObjectAnimator.ofFloat(frontAnimationView, "alpha", 1.0f, 0.0f).apply {
                        duration = resources.getInteger(R.integer.payment_enter_animation_duration).toLong()
                    }
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // stopAnimations runs before the spinner is installed because it
                            // empties frontAnimationView and stops progressDrawable; in the
                            // reverse order it would wipe out the spinner just set.
                            stopAnimations()
                            // The fade left the view at alpha 0, so alpha is restored or the
                            // spinner would be invisible.
                            frontAnimationView.alpha = 1.0f
                            frontAnimationView.setImageDrawable(progressDrawable)
                            progressDrawable?.start()
                        }
                    })
                    animator.start()
                    drawable?.start()
                }
            }
        })

        TransitionManager.beginDelayedTransition(paymentRoot, transitionSet)
    }

    /**
     * Callbacks are cleared before stop(), so none of them, including the AnimatableRestarter
     * hooks, react to the stop. Both views are then emptied.
     */
    private fun stopAnimations() {
        frontAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.clearAnimationCallbacks()

        frontAnimation?.stop()
        backgroundAnimation?.stop()
        progressDrawable?.stop()

        backgroundAnimationView.setImageDrawable(null)
        frontAnimationView.setImageDrawable(null)

        // Dropping the pending lambda keeps a later enter-transition end from replaying old
        // animations.
        scheduledCardAnimation = null
    }

    /**
     * Announces the screen title, binds the views, hides the deprecation banner but wires its
     * click, keeps the previous screen's circle, sends Cancel from the back button and sets up the
     * vertical app list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireContext().getAccessibilityManager().announceText(
            getString(R.string.payment_flow_screen_title)
        )

        paymentRoot = view.findViewById(R.id.payment_present_card_root_view)
        readerImage = view.findViewById(R.id.payment_present_card_reader_image)
        viewAmount = view.findViewById(R.id.payment_amount)
        frontAnimationView = view.findViewById(R.id.payment_front_animation)
        backgroundAnimationView = view.findViewById(R.id.payment_background_animation)
        installmentsOptionView = view.findViewById(R.id.payment_installment_option)
        cardPresentType = view.findViewById(R.id.payment_card_present_type_status)
        groupdConaclessProviders = view.findViewById(R.id.payment_group_contacless_payment_providers)
        batteryIcon = view.findViewById(R.id.payment_reader_battery_status)
        accessibilityGroup = view.findViewById(R.id.accessibility_group)
        readerBackground = view.findViewById(R.id.payment_present_card_background)
        readerPreviousBackground = view.findViewById(R.id.payment_reader_previous_background)
        readerDeprecationBanner = view.findViewById<View>(R.id.deprecationBanner).apply {
            isGone = true
            setOnClickListener { onReaderDeprecationBannerClick() }
        }
        footerContentDescriptionView = view.findViewById(R.id.payment_footer_content_description_view)

        // Keep showing the circle of the screen this one replaced
        readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(
            resources,
            when (previousReaderBackground()) {
                // The code from previousReaderBackground selects the circle. Any code other than
                // 2, 3 or 5, including 1, gives the reconnecting circle.
                1 -> R.drawable.payment_circle_reconnecting
                2 -> R.drawable.payment_circle_power_on
                3 -> R.drawable.payment_circle_tipping
                5 -> R.drawable.payment_circle_processing
                else -> R.drawable.payment_circle_reconnecting
            },
            null
        ))

        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }

        appListDialog = view.findViewById(R.id.apps_list_dialog)
        appListOverlay = view.findViewById(R.id.apps_list_dialog_overlay)

        // The adapter uses the fragment's inflater for its rows.
        appListAdapter = AppTypesAdapter(layoutInflater)

        view.findViewById<RecyclerView>(R.id.card_types_list).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = appListAdapter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payment_fragment_present_card, container, false)
    }

    /**
     * stopAnimations may run here and again on detaching; a second run just stops and clears
     * again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopAnimations()
    }

    /**
     * Teardown also runs on detaching, so animations and the pending lambda don't outlive the
     * fragment's attachment.
     */
    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    /**
     * The end listener is registered before postponing, so a deferred lambda stored by any state
     * handler runs once the transition finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (enterTransition as? Transition)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                // The flag is cleared before the lambda runs, so states arriving afterwards
                // animate immediately instead of being deferred.
                isAnimationScheduled = false
                scheduledCardAnimation?.invoke()
            }
        })
        isAnimationScheduled = true
        // With the one-second timeout, the transition starts on its own if no handler calls
        // startPostponedEnterTransition within a second, and its end listener still runs whatever
        // lambda is stored.
        postponeEnterTransition(1, TimeUnit.SECONDS)

    }

    // Background code of the present card screen
    override fun currentReaderBackground() = 4

    /**
     * The companion implements () -> PresentCardFragment, so the class name itself can be passed
     * wherever a fragment factory function is expected, and each invoke builds a new fragment.
     */
    companion object Factory : () -> PresentCardFragment {
        override fun invoke(): PresentCardFragment = PresentCardFragment()
    }
}
