/*
 * Shows the two-step pairing screen for a card reader: first how to power it on, then how to put
 * it into pairing mode. The activity-scoped view model's state is observed once the views are
 * bound, and each state switches the scene container between a power-on scene and a pair-mode
 * scene. On each switch the other scene's animations are stopped and its overlays hidden. The
 * reader image is a shared element whose transition name depends on the model, and the postponed
 * enter transition is released once that image is set. Only the DatecsV1 model is handled; any
 * other model throws.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.animation.Animator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

internal class PairSetupFragment : Fragment(), TransitionController {

    /**
     * Both scenes below are rooted in this container, which is also what Scene.getCurrentScene is
     * asked about when choosing a transition.
     */
    private lateinit var sceneContainer: ViewGroup
    private lateinit var scenePowerOn: Scene
    private lateinit var scenePairMode: Scene

    private lateinit var powerOnTransition: Transition
    private lateinit var pairModeTransition: Transition

    private lateinit var readerImage: ImageView
    private lateinit var readerImageOverlay: ImageView
    private lateinit var readerImageBluetoothIcon: ImageView

    private lateinit var powerOnAnimTop: ImageView
    private lateinit var powerOnAnimSide: ImageView

    private lateinit var toolbar: Toolbar

    /**
     * Assigned in onViewCreated and stopped from onDestroyView; nullable so the stop helpers can
     * run without checking whether they were ever assigned.
     */
    private var blinkAnimation: Animator? = null
    private var glowAnimation: AnimatedVectorDrawableCompat? = null
    private var datecsV1ArrowAnimation: AnimatedVectorDrawableCompat? = null

    /**
     * Collects every transition name given to readerImage; it is a set, so showing the same model
     * twice adds nothing new.
     */
    override val sharedElementTags: MutableSet<String> = mutableSetOf()
    private val viewModel by activityViewModels<CardReadersViewModel>()

    /**
     * Formats the DatecsV1 pair-mode text and swaps the marker character passed as the format
     * argument for an image span, scaled so its height equals one text line.
     */
    private fun setInstructionsFormatted(textView: TextView) {
        val template = getString(R.string.pairing_pair_mode_datecs_v1_description, "\uf041")
        val htmlText = HtmlCompat.fromHtml(
            template,
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        val ssb = SpannableString(htmlText)
        val startIndex = htmlText.indexOf("\uf041")
        val endIndex = startIndex + 1
        val bullet: Drawable? =
            ContextCompat.getDrawable(requireContext(), R.drawable.otto_icon_circles_circle_tick_filled_s)
        if (bullet != null) {
            val lineHeight = textView.lineHeight
            // Keeps the drawable's aspect ratio at line height, using integer maths: a 32×16
            // drawable with lineHeight 20 gives 32*20/16 = 40, so bounds are 40×20.
            val bulletSize = bullet.intrinsicWidth * lineHeight / bullet.intrinsicHeight
            bullet.setBounds(0, 0, bulletSize, lineHeight)
            val span = ImageSpan(bullet, ImageSpan.ALIGN_BASELINE)
            // If the drawable cannot be loaded, the text is shown without the image.
            ssb.setSpan(span, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        textView.text = ssb
    }

    /**
     * Only the two instruction states change the screen; any other state leaves it as it is.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.ShowPowerOnInstructions -> {
                onShowPowerOnInstructions(state)
            }
            is ReadersSettingsViewModel.State.ShowPairingModeInstructions -> {
                onShowPairModeInstructions(state)
            }
        }
    }

    private fun onShowPowerOnInstructions(state: ReadersSettingsViewModel.State.ShowPowerOnInstructions) {

        val transitionName = "readerImage-${state.model}"
        sharedElementTags.add(transitionName)

        ViewCompat.setTransitionName(readerImage, transitionName)

        // Read before the local `resources` below is declared, so this still uses the Fragment's
        // resources and not the reader resources.
        val animDuration =
                resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()

        val resources = state.model.toReaderResources(ReaderColor.Unknown)

        // Runs before any view is changed, so an unsupported model throws with the screen
        // untouched.
        when (state.model) {
            ReaderModel.DatecsV1 -> onDatecsV1PowerOn(animDuration)
            else -> throw AssertionError("Not supported model ${state.model}")
        }

        stopPairModeAnimations()

        readerImageOverlay.alpha = 0f
        readerImageBluetoothIcon.alpha = 0f

        toolbar.setTitle(resources.textModelName)

        readerImage.setImageResource(resources.image)
        readerImage.contentDescription = getString(resources.textModelName);
        // Posted so the shared-element transition starts after the new image is laid out; this
        // ends the postponement set in onViewCreated before its one-second timeout.
        readerImage.post { startPostponedEnterTransition() }

        // Runs each time the scene is entered through TransitionManager.go, so the listener and
        // accessibility focus are set again after every switch.
        scenePowerOn.setEnterAction {
            val tvDescription =
                    scenePowerOn.sceneRoot.findViewById<TextView>(R.id.pairing_pair_setup_scene_description)!!
            tvDescription.visibility = View.VISIBLE

            tvDescription.requestAccessibilityFocus()

            val btnNext = scenePowerOn.sceneRoot.findViewById<Button>(R.id.pairing_pair_setup_scene_next_button)!!

            btnNext.setOnClickListener {
                viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
            }

        }

        val currentScene = Scene.getCurrentScene(sceneContainer)

        // Coming from pair mode slides with powerOnTransition; re-entering the current scene uses
        // no transition but still reruns the enter action; on first display there is no current
        // scene and the default transition is used.
        when {
            currentScene == scenePairMode -> TransitionManager.go(scenePowerOn, powerOnTransition)
            currentScene == scenePowerOn -> TransitionManager.go(scenePowerOn, null)
            else -> TransitionManager.go(scenePowerOn)
        }

    }

    /**
     * Mirrors onShowPowerOnInstructions for the pair-mode step, hiding the power-on overlays
     * instead.
     */
    private fun onShowPairModeInstructions(state: ReadersSettingsViewModel.State.ShowPairingModeInstructions) {

        val transitionName = "readerImage-${state.model}"
        sharedElementTags.add(transitionName)
        ViewCompat.setTransitionName(readerImage, transitionName)

        val animDuration =
            resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()

        val resources = state.model.toReaderResources(ReaderColor.Unknown)

        when (state.model) {
            ReaderModel.DatecsV1 -> onDatecsV1PairMode(animDuration)
            else -> throw AssertionError("Not supported model ${state.model}")
        }

        stopPowerOnAnimations()

        powerOnAnimTop.alpha = 0f
        powerOnAnimSide.alpha = 0f

        toolbar.setTitle(resources.textModelName)

        readerImage.setImageResource(resources.image)
        readerImage.contentDescription = getString(resources.textModelName);
        readerImage.post { startPostponedEnterTransition() }

        scenePairMode.setEnterAction {
            val tvDescription =
                scenePowerOn.sceneRoot.findViewById<TextView>(R.id.pairing_pair_setup_scene_description)!!

            when (state.model) {
                ReaderModel.DatecsV1 -> {
                    setInstructionsFormatted(tvDescription)
                    scenePowerOn.sceneRoot.findViewById<View>(R.id.paring_content_description)!!.requestAccessibilityFocus()
                    val btnNext = scenePairMode.sceneRoot.findViewById<Button>(R.id.pairing_pair_setup_scene_next_button)!!

                    btnNext.setOnClickListener {
                        viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
                    }
                }
                else -> throw AssertionError("Not supported model ${state.model}")
            }

        }

        val currentScene = Scene.getCurrentScene(sceneContainer)

        // Same choice as for power-on: slide when coming from the power-on scene, no animation
        // when already in pair mode, and the default transition on first display.
        when {
            currentScene == scenePowerOn -> TransitionManager.go(scenePairMode, pairModeTransition)
            currentScene == scenePairMode -> TransitionManager.go(scenePairMode, null)
            else -> TransitionManager.go(scenePairMode)
        }

    }

    /**
     * Fades in the glow overlay and Bluetooth icon over the reader image, both waiting `duration`
     * and then fading over `duration`. With a duration d they are fully visible at 2d.
     */
    private fun onDatecsV1PairMode(duration: Long) {
        readerImageOverlay.setImageDrawable(glowAnimation)
        readerImageBluetoothIcon.setImageResource(R.drawable.pairing_bluetooth_datecs_v1)

        // `== false` is also false when the drawable is null, so a missing drawable is skipped and
        // a running one is not restarted.
        if (glowAnimation?.isRunning == false) glowAnimation?.start()

        readerImageBluetoothIcon.animate()
            .alpha(1f)
            .setStartDelay(duration)
            .setDuration(duration)
        readerImageOverlay.animate()
            .alpha(1f)
            .setStartDelay(duration)
            .setDuration(duration)
    }

    /**
     * Callbacks are cleared first so that stopping the arrow animation does not notify them.
     */
    private fun stopPowerOnAnimations() {
        datecsV1ArrowAnimation?.clearAnimationCallbacks()
        datecsV1ArrowAnimation?.stop()
    }

    /**
     * Shows the power-on arrow animation on the top image and fades it in after `duration`; the
     * side image is not used here and stays hidden.
     */
    private fun onDatecsV1PowerOn(duration: Long) {

        powerOnAnimTop.setImageDrawable(datecsV1ArrowAnimation)

        if (datecsV1ArrowAnimation?.isRunning == false) datecsV1ArrowAnimation?.start()

        powerOnAnimTop.animate()
            .alpha(1f)
            .setStartDelay(duration)
            .setDuration(duration)
    }

    /**
     * Cancels the blink animator and glow drawable together, so pair-mode visuals cannot keep
     * running under the power-on scene.
     */
    private fun stopPairModeAnimations() {
        blinkAnimation?.cancel()
        blinkAnimation?.removeAllListeners()

        glowAnimation?.clearAnimationCallbacks()
        glowAnimation?.stop()
    }

    /**
     * Transitions are inflated once per fragment instance, because views are not needed; the scene
     * handlers reuse them on every state change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val transitionInflater = TransitionInflater.from(requireContext())

        sharedElementEnterTransition = transitionInflater
            .inflateTransition(R.transition.pairing_pair_setup_enter_shared_animation)

        powerOnTransition = transitionInflater
            .inflateTransition(R.transition.pairing_pair_setup_power_on_slide_animation)

        pairModeTransition = transitionInflater
            .inflateTransition(R.transition.pairing_pair_setup_pair_mode_slide_animation)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
            = inflater.inflate(R.layout.pairing_fragment_pair_setup, container, false)

    /**
     * Stops both animation sets so the drawables do not keep running after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopPairModeAnimations()
        stopPowerOnAnimations()
    }

    /**
     * Every lateinit view and scene must be assigned before the observer is registered at the end,
     * since the first state may arrive at once and the handlers use them all.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Holds the shared-element enter transition until the reader image is posted in a state
        // handler, or for one second at most.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        readerImage =
            view.findViewById(R.id.pairing_pair_setup_reader_image)
        readerImageOverlay =
            view.findViewById(R.id.pairing_pair_setup_reader_image_overlay)
        readerImageBluetoothIcon =
            view.findViewById(R.id.pairing_pair_setup_reader_image_bluetooth_icon)

        toolbar = view.findViewById(R.id.toolbar)

        // The toolbar's navigation button goes back through the activity.
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        powerOnAnimTop =
            view.findViewById(R.id.pairing_power_on_animation_top)
        powerOnAnimSide =
            view.findViewById(R.id.pairing_power_on_animation_side)

        sceneContainer =
            view.findViewById(R.id.pairing_pair_setup_scene_container)

        layoutInflater.inflate(
            R.layout.pairing_fragment_pair_setup_power_on_scene,
            sceneContainer,
            false
        ).also {

            it.findViewById<Button>(R.id.pairing_pair_setup_scene_next_button)!!
                .setOnClickListener {
                    viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
                }
        }

        layoutInflater.inflate(
            R.layout.pairing_fragment_pair_setup_pair_mode_scene,
            sceneContainer,
            false
        ).also {
            it.findViewById<Button>(R.id.pairing_pair_setup_scene_next_button)!!
                .setOnClickListener {
                    viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
                }
        }

        // getSceneForLayout returns the same Scene for the same container and layout, so the
        // equality checks against getCurrentScene in the handlers compare the same objects.
        scenePowerOn = Scene.getSceneForLayout(
            sceneContainer,
            R.layout.pairing_fragment_pair_setup_power_on_scene,
            requireContext()
        )

        scenePairMode = Scene.getSceneForLayout(
            sceneContainer,
            R.layout.pairing_fragment_pair_setup_pair_mode_scene,
            requireContext()
        )

        blinkAnimation = AnimatorInflaterCompat.loadAnimator(
            requireContext(),
            R.animator.pairing_pair_mode_check_button_blink
        )

        glowAnimation = AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.anim_datecs_v1_pairing_mode_pulse
        )

        datecsV1ArrowAnimation = AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.anim_datecs_v1_power_on_arrow
        )

        // Starting all overlays fully transparent lets the alpha(1f) fade-ins in the model
        // handlers begin from invisible.
        powerOnAnimTop.alpha = 0f
        powerOnAnimSide.alpha = 0f

        readerImageOverlay.alpha = 0f
        readerImageBluetoothIcon.alpha = 0f

        // Bound to the view lifecycle so updates stop with onDestroyView and resume with a new
        // view.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)

    }

    companion object {
        /**
         * Builds the fragment with no arguments; the model it shows comes only from the shared
         * view model's state.
         */
        fun newInstance(): Fragment = PairSetupFragment()
    }

}
