/*
 * Shows a status screen for a failed direct pairing with a card reader, then closes it after a set
 * time. It watches the state of a view model shared across the activity and acts only on a
 * direct-pair failure. On that failure it announces the error for accessibility, puts the reader
 * model name in the toolbar, and shows a cross image and an error title. It then starts the enter
 * transition that was held back in onViewCreated. After a delay read from an integer resource, it
 * presses back.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionInflater
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DirectPairStatusFragment : Fragment() {

    /**
     * Taken from the activity, so this instance and its state are shared with the other fragments
     * of the same activity.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    /**
     * Every state other than DirectPairFailed is ignored and leaves the views untouched.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.DirectPairFailed -> {
                onDirectPairFailed(state)
            }

            else -> {
            }
        }
    }

    companion object {
        fun newInstance(): Fragment {
            return DirectPairStatusFragment()
        }
    }

    /**
     * These views are set in onViewCreated before the observer is registered, because
     * onDirectPairFailed writes to all three of them.
     */
    private lateinit var statusImage: ImageView
    private lateinit var titleText: TextView
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition =
            TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.pairing_bonding_status_enter_animation)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        inflater.inflate(R.layout.pairing_fragment_bonding_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // the enter transition starts on its own after one second at the latest
        postponeEnterTransition(1L, TimeUnit.SECONDS)

        titleText = view.findViewById(R.id.pairing_bonding_status_title)
        statusImage = view.findViewById(R.id.pairing_bonding_status_image)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        // Tied to viewLifecycleOwner, so no state reaches the observer once the view is destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    private fun onDirectPairFailed(state: ReadersSettingsViewModel.State.DirectPairFailed) {
        requireContext()
            .getAccessibilityManager()
            .announceText(getString(R.string.pairing_bonding_failed_connection_problem))
        val model = state.directPair.model
        // The colour is passed as Unknown because only the model name is read from these
        // resources.
        val resources = model.toReaderResources(ReaderColor.Unknown)
        toolbar.setTitle(resources.textModelName)

        statusImage.setImageResource(R.drawable.pairing_bonding_failed_cross)
        titleText.setText(R.string.pairing_bonding_failed_connection_problem)

        // Posting waits until the title view has handled its pending work, so the transition plays
        // with the new image and text in place. If this never runs, the one-second limit set in
        // onViewCreated starts the transition anyway.
        titleText.post {
            startPostponedEnterTransition()
        }

        // Running in the view lifecycle scope cancels the timer if the view is destroyed first, so
        // back is not pressed for a view that is already gone.
        viewLifecycleOwner.lifecycleScope.launch {
            val delay: Long =
                this@DirectPairStatusFragment.resources
                    .getInteger(R.integer.pairing_bonding_status_timeout_duration).toLong()

            delay(delay)
            activity?.onBackPressed()
        }
    }
}
