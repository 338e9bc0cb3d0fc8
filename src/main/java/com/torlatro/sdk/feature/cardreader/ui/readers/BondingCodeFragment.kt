/*
 * Shows a card reader's bonding code during pairing and lets the user compare or confirm it. The
 * fragment observes the activity-scoped CardReadersViewModel state. Each ConfirmCode or
 * ConfirmCodeOnReader state fills in the code text, reader images, animations and accessibility
 * text through updateView, and registers the reader image's transition name as a shared element.
 * The enter transition is postponed in onViewCreated and released after updateView runs. Revealing
 * the description text is held in postponedTransition until the enter transition ends or is
 * cancelled.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.animation.Animator
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

class BondingCodeFragment : Fragment(),
    TransitionController {

    companion object {
        fun newInstance(): Fragment = BondingCodeFragment()
    }

    /**
     * Obtained with activityViewModels, so this is the instance scoped to the host activity rather
     * than to this fragment.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    private lateinit var contentRoot: ViewGroup
    private lateinit var readerImage: ImageView
    private lateinit var readerOverlayImage: ImageView
    private lateinit var readerConfirmImage: ImageView
    private lateinit var codeText: TextView
    /**
     * Shown only for DatecsV3 readers; codeText is shown for every other model.
     */
    private lateinit var v3CodeText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var confirmCodeText: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var v3ReaderOnScreenConfirmImage: ImageView

    private var blinkAnimation: Animator? = null
    private var readerOverlayAnimation: Animator? = null
    /**
     * Holds the work deferred while an enter transition is running; postponedTransitionListener
     * runs it at most once.
     */
    private var postponedTransition: (() -> Unit)? = null
    /**
     * Set true in onCreate and onSetupEnterTransition, and cleared only when a transition carrying
     * postponedTransitionListener ends or is cancelled.
     */
    private var isTransitionPostponed = false
    /**
     * Transition names collect here as states arrive; being a set, a repeated reader address adds
     * nothing, and nothing here ever removes entries.
     */
    override val sharedElementTags: MutableSet<String> = mutableSetOf()

    /**
     * Attached to both the enter and the shared-element enter transitions, so whichever finishes
     * or is cancelled first releases the deferred work.
     */
    private val postponedTransitionListener = object : TransitionListenerAdapter() {
        // Clearing postponedTransition after invoking it makes a later end or cancel a no-op;
        // resetting the flag lets later states act at once.
        private fun performPostponedTransition() {
            postponedTransition?.invoke()
            postponedTransition = null
            isTransitionPostponed = false
        }

        override fun onTransitionCancel(transition: Transition) {
            super.onTransitionCancel(transition)
            performPostponedTransition()
        }

        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            performPostponedTransition()
        }
    }

    /**
     * DatecsV3 gets the V3 artwork; every other model falls back to the V2 artwork.
     */
    @DrawableRes
    private fun ReaderColor.getReaderPairingImageResource(
        contentModel: ReaderModel
    ): Int = when (contentModel) {
        ReaderModel.DatecsV3 -> getV3ReaderPairingImageResource()
        else -> getV2ReaderPairingImageResource()
    }

    /**
     * Black and Ocean have their own V2 images, and any other colour maps to white.
     */
    @DrawableRes
    private fun ReaderColor.getV2ReaderPairingImageResource(): Int = when (this) {
        ReaderColor.Black -> R.drawable.card_reader_pairing_datecs_v2_black
        ReaderColor.Ocean -> R.drawable.card_reader_pairing_datecs_v2_ocean
        else -> R.drawable.card_reader_pairing_datecs_v2_white
    }

    /**
     * The V3 set has no Ocean image, so an Ocean V3 reader falls to the white drawable.
     */
    @DrawableRes
    private fun ReaderColor.getV3ReaderPairingImageResource(): Int = when (this) {
        ReaderColor.Black -> R.drawable.card_reader_pairing_datecs_v3_black
        else -> R.drawable.card_reader_pairing_datecs_v3_white
    }

    /**
     * Any state other than the two confirm states leaves the view untouched.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> {
        when (it) {
            is ReadersSettingsViewModel.State.ConfirmCode -> onConfirmCode(it)
            is ReadersSettingsViewModel.State.ConfirmCodeOnReader -> onConfirmCodeOnReader(it)
        }
    }

    private fun onConfirmCode(state: ReadersSettingsViewModel.State.ConfirmCode) {
        // If the enter transition is still running, only the latest deferred action is kept,
        // because each assignment replaces the previous one.
        if (isTransitionPostponed) {
            postponedTransition = this::performConfirmCode
        } else performConfirmCode()

        // This intent is sent each time a ConfirmCode state reaches the observer, whether or not
        // the reveal was deferred.
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.ConfirmCode)

        updateView(state.model, state.code, state.device.color)
        prepareSharedElementTransition(
            state.device.address,
            state.model,
            state.device.color
        )
    }

    /**
     * Same view handling as onConfirmCode, but no intent is sent back to the view model.
     */
    private fun onConfirmCodeOnReader(state: ReadersSettingsViewModel.State.ConfirmCodeOnReader) {
        if (isTransitionPostponed) {
            postponedTransition = this::performConfirmCodeOnReader
        } else performConfirmCodeOnReader()

        updateView(state.model, state.code, state.device.color)
        prepareSharedElementTransition(
            state.device.address,
            state.model,
            state.device.color
        )
    }

    private fun performConfirmCode() {
        descriptionText.isVisible = true
    }

    private fun performConfirmCodeOnReader() {
        descriptionText.isVisible = true
    }

    /**
     * Only the reader address shapes the name, so each reader gets its own shared-element tag on
     * readerImage.
     */
    private fun prepareSharedElementTransition(
        readerAddress: String,
        contentModel: ReaderModel,
        color: ReaderColor
    ) {
        val transitionName = "readerImage-$readerAddress"
        ViewCompat.setTransitionName(readerImage, transitionName)
        sharedElementTags.add(transitionName)
    }

    private fun updateView(
        contentModel: ReaderModel,
        code: String,
        color: ReaderColor
    ) {

        // The pulse drawable is chosen by model alone, while the blink animator is reused from
        // onViewCreated and re-targeted on each call.
        @DrawableRes
        val overlayConfirmImageResource =
            if (contentModel == ReaderModel.DatecsV3) {
                R.drawable.card_reader_datecs_v3_pulse_confirm
            } else {
                R.drawable.card_reader_datecs_v2_pulse_confirm
            }

        readerConfirmImage.setImageResource(overlayConfirmImageResource)
        blinkAnimation?.setTarget(readerConfirmImage)
        blinkAnimation?.start()

        val readerResources = contentModel.toReaderResources(color)
        toolbar.setTitle(readerResources.textModelName)

        // Converts 18 dip to pixels using the screen density; at a density of 2.0 this gives 36.
        val codeSizePixel = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            18f,
            resources.displayMetrics,
        )
        codeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeSizePixel)
        codeText.text = code

        v3CodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeSizePixel)
        v3CodeText.text = code

        // Posting defers the start until the queued runnable runs, after the images and texts
        // below are set. Otherwise the one-second timeout from onViewCreated is what starts the
        // transition.
        contentRoot.post { startPostponedEnterTransition() }

        readerImage.setImageResource(readerResources.image)
        @DrawableRes val readerPairingImageResource = color.getReaderPairingImageResource(contentModel)
        readerOverlayImage.setImageResource(readerPairingImageResource)
        readerOverlayImage.contentDescription = getString(readerResources.textModelName)
        readerOverlayAnimation?.apply {
            setTarget(readerOverlayImage)
            start()
        }

        // The two code views and the on-screen confirm image switch together, so exactly one code
        // view is visible after every call.
        if (contentModel == ReaderModel.DatecsV3) {
            codeText.isVisible = false
            v3CodeText.isVisible = true
            v3ReaderOnScreenConfirmImage.isVisible = true
        } else {
            codeText.isVisible = true
            v3CodeText.isVisible = false
            v3ReaderOnScreenConfirmImage.isVisible = false
        }
        // Put a space after every character so the code is announced one character at a time
        val formattedCode = code.replace(Regex("."), "$0 ")

        // A code of "1234" becomes "1 2 3 4 " before it is inserted into the format string.
        val confirmCodeContentDescription = String.format(
            getString(R.string.paring_confirm_code_card_reader_v2),
            formattedCode
        )
        confirmCodeText.contentDescription = confirmCodeContentDescription
        // The description is announced right away as well as stored on confirmCodeText, so a
        // screen reader speaks the code as soon as it arrives.
        val accessibilityManager = requireContext().getAccessibilityManager()
        accessibilityManager.announceText(confirmCodeContentDescription)

        // For non-V3 models the description text is left as it already is.
        if (contentModel == ReaderModel.DatecsV3) {
            descriptionText.setText(R.string.v3_pairing_bonding_compare_and_confirm_subtitle)
        }
    }

    /**
     * Marking the transition as postponed here makes any state delivered before the enter
     * transition finishes defer its description reveal.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        enterTransition = inflater.inflateTransition(R.transition.pairing_bonding_code_enter_animation)
            .addListener(postponedTransitionListener)
        exitTransition = inflater.inflateTransition(R.transition.pairing_bonding_code_exit_animation)
        isTransitionPostponed = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater
        .inflate(R.layout.pairing_fragment_bonding_code, container, false)

    /**
     * Listeners are removed and the animators cancelled so they stop driving views that belong to
     * the destroyed view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        blinkAnimation?.removeAllListeners()
        blinkAnimation?.cancel()
        readerOverlayAnimation?.removeAllListeners()
        readerOverlayAnimation?.cancel()
    }

    /**
     * A shared-element enter replaces the plain postpone from onCreate with its own transition,
     * re-arming the deferral flag.
     */
    override fun onSetupEnterTransition(origin: Class<out Fragment>) {
        super.onSetupEnterTransition(origin)
        sharedElementEnterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.pairing_bonding_code_enter_shared_animation)
            .addListener(postponedTransitionListener)
        isTransitionPostponed = true
    }

    /**
     * isInvisible keeps the views' layout space, so hiding them before exit does not move the
     * remaining views.
     */
    override fun onSetupExitTransition(destination: Class<out Fragment>) {
        super.onSetupExitTransition(destination)
        readerConfirmImage.isInvisible = true
        readerOverlayImage.isInvisible = true
        codeText.isInvisible = true
        v3CodeText.isInvisible = true
        v3ReaderOnScreenConfirmImage.isInvisible = true
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Holds the enter transition for at most one second; updateView normally starts it sooner.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        contentRoot = view.findViewById(R.id.pairing_bonding_code_content)
        readerImage = view.findViewById(R.id.pairing_bonding_code_reader_image)
        readerOverlayImage = view.findViewById(R.id.pairing_bonding_code_reader_image_overlay)
        // Starts fully transparent; only the animator targeted at it in updateView acts on it
        // afterwards in this class.
        readerOverlayImage.alpha = 0f
        codeText = view.findViewById(R.id.pairing_bonding_code_title)
        v3CodeText = view.findViewById(R.id.pairing_v3_bonding_code_title)
        descriptionText = view.findViewById(R.id.pairing_bonding_code_description)
        confirmCodeText = view.findViewById(R.id.pairing_bonding_code_subject)
        readerConfirmImage = view.findViewById(R.id.pairing_bonding_code_reader_image_confirm)
        readerConfirmImage.alpha = 0f
        blinkAnimation = AnimatorInflaterCompat.loadAnimator(
            requireContext(),
            R.animator.pairing_pair_mode_check_button_blink
        )
        readerOverlayAnimation = AnimatorInflaterCompat.loadAnimator(
            requireContext(),
            R.animator.pairing_pair_mode_reader_overlap_alpha
        )
        v3ReaderOnScreenConfirmImage =
            view.findViewById(R.id.pairing_v3_bonding_code_reader_button_on_screen_confirm)

        toolbar = view.findViewById(R.id.toolbar)
        // If the fragment is no longer attached to an activity, the click does nothing.
        toolbar.setNavigationOnClickListener { this.activity?.onBackPressed() }

        // Observing starts only after every lateinit view above is assigned, because the observer
        // writes to them. Tying it to viewLifecycleOwner stops delivery once the view is
        // destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }
}
