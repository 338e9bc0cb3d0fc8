/*
 * Drives the card reader bonding screen, switching between a connecting, a finalizing and a
 * stop-advertising panel as the shared view model emits states. States are observed from
 * onViewCreated. Each handler either animates its panel at once or, while a shared element enter
 * transition is still playing, stores that animation in postponedTransition. The listener runs it
 * when the enter transition ends or is cancelled. Each handler also names the reader image and
 * background after the device address, sets the toolbar title and image, and releases the
 * postponed enter transition, so onSetupEnterTransition must run before states arrive for deferral
 * to apply.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

class BondingFragment : Fragment(), TransitionController {

    companion object {
        fun newInstance(): Fragment = BondingFragment()
    }

    /**
     * Filled by prepareSharedElementTransition; being a set, repeated states for the same address
     * add no duplicate names.
     */
    override val sharedElementTags: MutableSet<String> = mutableSetOf()

    /**
     * Obtained from the activity, so its state and intents are shared with other fragments of the
     * same activity.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()

    /**
     * Routes each emitted state to its handler; any other state falls through the when and is
     * ignored.
     */
    private val observer: Observer<ReadersSettingsViewModel.State> = Observer {
        when (it) {
            is ReadersSettingsViewModel.State.Bonding -> onBonding(it)
            is ReadersSettingsViewModel.State.FinalizingBonding -> onFinalizingBonding(it)
            is ReadersSettingsViewModel.State.AdvertisingStopNeeded -> onAdvertisingStopNeeded(it)
        }
    }

    private lateinit var contentRoot: ConstraintLayout
    private lateinit var connectingTransition: Transition
    private lateinit var finalizingTransition: Transition
    private lateinit var finalizingReverseTransition: Transition
    private lateinit var stopAdvertiseTransition: Transition

    private lateinit var readerImage: ImageView
    private lateinit var connectingGroup: Group
    private lateinit var finalizingGroup: Group
    private lateinit var stopAdvertiseGroup: Group
    private lateinit var doneButton: Button
    private lateinit var animatedBackground: View

    private lateinit var toolbar: Toolbar

    /**
     * Holds at most one pending panel change; a later state overwrites an earlier one, so only the
     * latest runs once the enter transition finishes.
     */
    private var postponedTransition: (() -> Unit)? = null
    /**
     * Set by onSetupEnterTransition and cleared by the listener; while true, state handlers defer
     * their animation instead of starting it.
     */
    private var isTransitionPostponed = false

    // Runs the state transition that was deferred while the shared element enter transition was playing
    private val postponedTransitionListener = object : TransitionListenerAdapter() {

        // Hides the animated background, runs the stored change once if a state arrived, then
        // clears both fields so later states animate directly.
        private fun performPostponedTransition() {
            animatedBackground.visibility = View.INVISIBLE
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
     * Inflated once per fragment instance and reused for every state change; the exit transition
     * applies when this fragment leaves.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val transitionInflater = TransitionInflater.from(requireContext())
        connectingTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_inner_connecting_animation)
        finalizingTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_inner_finalizing_animation)
        finalizingReverseTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_inner_finalizing_reverse_animation)
        stopAdvertiseTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_inner_stop_advertise_animation)

        exitTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_exit_animation)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.pairing_fragment_bonding, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Holds the enter transition until prepareSharedElementTransition has set the reader
        // image; after one second it starts anyway if no state has arrived.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        contentRoot = view.findViewById(R.id.pairing_bonding_content)
        readerImage = view.findViewById(R.id.pairing_bonding_reader_image)
        connectingGroup = view.findViewById(R.id.pairing_bonding_connecting_group)
        finalizingGroup = view.findViewById(R.id.pairing_bonding_finalizing_group)
        stopAdvertiseGroup = view.findViewById(R.id.pairing_bonding_stop_advertise_group)
        doneButton = view.findViewById(R.id.pairing_bonding_stop_advertise_button)
        animatedBackground = view.findViewById(R.id.pairing_bonding_animated_background)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        // All panels start hidden so the first state's transition animates its group into view.
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE

        // The button is enabled only in the stop-advertising state, so Continue is sent only from
        // that panel.
        doneButton.setOnClickListener {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
        }

        // Bound to viewLifecycleOwner, so states are delivered only while the view and its
        // lateinit references exist.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    /**
     * The panel change may be deferred, but shared element setup always runs immediately because
     * the postponed enter transition waits on it.
     */
    private fun onBonding(state: ReadersSettingsViewModel.State.Bonding) {
        if (isTransitionPostponed) {
            postponedTransition = { performBondingTransition() }
        } else {
            performBondingTransition()
        }
        prepareSharedElementTransition(
            state.device.address,
            state.model,
            state.device.color
        )
    }

    private fun onFinalizingBonding(state: ReadersSettingsViewModel.State.FinalizingBonding) {
        if (isTransitionPostponed) {
            // A deferred finalizing change uses the reverse animation and a direct one the forward
            // animation; the choice depends only on whether an enter transition was pending.
            postponedTransition = { performFinalizingBondingTransition(reverseTransition = true) }
        } else {
            performFinalizingBondingTransition(reverseTransition = false)
        }
        prepareSharedElementTransition(
            state.device.address,
            state.model,
            state.device.color
        )
    }

    private fun onAdvertisingStopNeeded(state: ReadersSettingsViewModel.State.AdvertisingStopNeeded) {
        if (isTransitionPostponed) {
            postponedTransition = { performAdvertisingStopNeededTransition() }
        } else {
            performAdvertisingStopNeededTransition()
        }
        prepareSharedElementTransition(
            state.device.address,
            state.model,
            state.device.color
        )
    }

    /**
     * Shows only the connecting group, disables the button and announces the connecting text for
     * accessibility services.
     */
    private fun performBondingTransition() {
        // Ending running transitions jumps any animation in flight to its end state, so
        // beginDelayedTransition starts from a settled layout.
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, connectingTransition)
        connectingGroup.visibility = View.VISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.isEnabled = false
        requireContext().getAccessibilityManager().announceText(getString(R.string.pairing_bonding_connecting))
        // Group visibility is pushed to the referenced views only after all three groups are set.
        updateGroups()
    }

    /**
     * Same sequence as the connecting panel, but only the finalizing group is shown and the chosen
     * transition animates it.
     */
    private fun performFinalizingBondingTransition(reverseTransition: Boolean) {
        val transition = if (reverseTransition) {
            finalizingReverseTransition
        } else {
            finalizingTransition
        }
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, transition)
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.VISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.isEnabled = false
        requireContext().getAccessibilityManager().announceText(getString(R.string.pairing_bonding_pairing_code_confirmed_title))
        updateGroups()
    }

    /**
     * The only panel that enables the button, letting the user continue once advertising must
     * stop.
     */
    private fun performAdvertisingStopNeededTransition() {
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, stopAdvertiseTransition)
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.VISIBLE
        doneButton.isEnabled = true
        requireContext().getAccessibilityManager().announceText(getString(R.string.pairing_reconnect_already_paired_title))
        updateGroups()
    }

    /**
     * For address "AA:BB" the names become "readerImage-AA:BB" and "readerItemContainer-AA:BB",
     * letting a shared element transition match these views with views carrying the same names.
     */
    private fun prepareSharedElementTransition(
        address: String,
        readerModel: ReaderModel,
        readerColor: ReaderColor
    ) {
        // Model and color choose both the image and the toolbar title, so the header always
        // matches the device in the latest state.
        val resources = readerModel.toReaderResources(readerColor)
        val readerImageName = "readerImage-$address"
        val readerItemContainerName = "readerItemContainer-$address"

        ViewCompat.setTransitionName(readerImage, readerImageName)
        ViewCompat.setTransitionName(animatedBackground, readerItemContainerName)
        sharedElementTags.add(readerImageName)
        sharedElementTags.add(readerItemContainerName)

        toolbar.setTitle(resources.textModelName)

        readerImage.setImageResource(resources.image)
        // Posted to the image's message queue so the enter transition starts after this call, once
        // the new image has been applied.
        readerImage.post { startPostponedEnterTransition() }
    }

    /**
     * Coming from DirectPairScanningFragment sets no shared transition and leaves
     * isTransitionPostponed false, so states animate at once. ScanningFragment gets one enter
     * animation and any other origin the code-entry one; both carry the listener that runs the
     * deferred panel change.
     */
    override fun onSetupEnterTransition(origin: Class<out Fragment>) {
        super.onSetupEnterTransition(origin)

        if (origin == DirectPairScanningFragment::class.java) return

        val transitionInflater = TransitionInflater.from(requireContext())
        if (origin == ScanningFragment::class.java) {
            val enterSharedAnimation = transitionInflater
                .inflateTransition(R.transition.pairing_bonding_enter_shared_animation)
                .addListener(postponedTransitionListener)
            sharedElementEnterTransition = enterSharedAnimation
        } else {
            val enterSharedAnimation = transitionInflater
                .inflateTransition(R.transition.pairing_bonding_code_enter_shared_animation)
                .addListener(postponedTransitionListener)
            sharedElementEnterTransition = enterSharedAnimation
        }
        isTransitionPostponed = true
    }

    override fun onSetupExitTransition(destination: Class<out Fragment>) {
        super.onSetupExitTransition(destination)
        // The background is hidden before this screen leaves, as when a deferred change runs.
        animatedBackground.visibility = View.INVISIBLE
    }

    /**
     * Group.updatePreLayout applies each group's visibility to its referenced views inside
     * contentRoot; all three are refreshed because every state sets all three.
     */
    private fun updateGroups() {
        connectingGroup.updatePreLayout(contentRoot)
        finalizingGroup.updatePreLayout(contentRoot)
        stopAdvertiseGroup.updatePreLayout(contentRoot)
    }
}
