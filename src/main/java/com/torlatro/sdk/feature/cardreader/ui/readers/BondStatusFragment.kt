/*
 * Shows the result of bonding a card reader by observing the activity-scoped view model's state. A
 * success or failure state sets the toolbar title to the reader's model name, shows an icon and a
 * message, announces the message for accessibility and schedules one delayed back navigation on
 * the handler. Any other state cancels that pending navigation, and so does destroying the view.
 * The enter transition waits until a result has been drawn, or at most one second.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.TransitionInflater
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

/**
 * Message code for the delayed back navigation; it is posted, checked and removed by this code
 * alone.
 */
private const val TIMEOUT_MESSAGE_BACK = 101010

class BondStatusFragment : Fragment() {

    /**
     * Shared with the other fragments of the same activity, so this screen sees the bonding state
     * the pairing flow produced.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()
    private lateinit var titleText: TextView
    private lateinit var statusImage: ImageView
    private lateinit var toolbar: Toolbar

    /**
     * Runs on the thread that creates the fragment, so the delayed back press reaches onMessage on
     * that same thread.
     */
    private val handler = Handler(::onMessage)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.pairing_bonding_status_enter_animation)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pairing_fragment_bonding_status, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops a pending back press so it cannot fire after the views are gone.
        handler.removeMessages(TIMEOUT_MESSAGE_BACK)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the entry animation from running on an empty layout; a result handler starts it,
        // and after one second it starts anyway.
        postponeEnterTransition(1L, TimeUnit.SECONDS)

        titleText = view.findViewById(R.id.pairing_bonding_status_title)
        statusImage = view.findViewById(R.id.pairing_bonding_status_image)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        // Bound to the view lifecycle, so updates stop at onDestroyView and start again with the
        // views bound on the next onViewCreated.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    private fun onBondFailed(failed: ReadersSettingsViewModel.State.BondFailed) {
        // Only a confirm-code timeout and a rejected code get their own text; every other error is
        // shown as a connection problem.
        val messageId = when (failed.error) {
            ReaderBonder.Error.ConfirmCodeTimeout -> R.string.pairing_bonding_failed_session_timeout
            ReaderBonder.Error.CodeRejected -> R.string.pairing_bonding_failed_code_rejected
            else -> R.string.pairing_bonding_failed_connection_problem
        }
        requireContext().getAccessibilityManager().announceText(getString(messageId))
        toolbar.setTitle(failed.model.toReaderResources(failed.device.color).textModelName)
        statusImage.setImageResource(R.drawable.pairing_bonding_failed_cross)
        titleText.setText(messageId)
        // Posting runs the transition after this layout pass, so it animates the text and image
        // set just above.
        titleText.post { startPostponedEnterTransition() }
        // A repeated failure state does not restart the countdown; the first scheduled back press
        // stands.
        if (!handler.hasMessages(TIMEOUT_MESSAGE_BACK)) {
            handler.sendMessageDelayed(
                handler.obtainMessage(TIMEOUT_MESSAGE_BACK),
                resources.getInteger(R.integer.pairing_bonding_status_timeout_duration).toLong()
            )
        }
    }

    private fun onBondSuccess(success: ReadersSettingsViewModel.State.BondSuccess) {
        toolbar.setTitle(success.info.model.toReaderResources(success.info.color).textModelName)
        statusImage.setImageResource(R.drawable.pairing_bonding_success_check)
        titleText.setText(R.string.pairing_bonding_success_title)
        titleText.post { startPostponedEnterTransition() }
        requireContext().getAccessibilityManager().announceText(
            getString(R.string.pairing_bonding_success_title)
        )
        // Same rule as for failure: if success follows failure, the countdown from the first
        // result keeps running.
        if (!handler.hasMessages(TIMEOUT_MESSAGE_BACK)) {
            handler.sendMessageDelayed(
                handler.obtainMessage(TIMEOUT_MESSAGE_BACK),
                resources.getInteger(R.integer.pairing_bonding_status_timeout_duration).toLong()
            )
        }
    }

    /**
     * Any state other than a bond result, such as the flow starting again, cancels the automatic
     * return.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.BondSuccess -> onBondSuccess(state)
            is ReadersSettingsViewModel.State.BondFailed -> onBondFailed(state)
            else -> onNotReady()
        }
    }

    private fun onMessage(msg: Message): Boolean {
        when (msg.what) {
            TIMEOUT_MESSAGE_BACK -> activity?.onBackPressed()
        }
        // Returning true marks every message as handled, including codes other than the back
        // timeout.
        return true
    }

    private fun onNotReady() {
        // Only the timer is reset; the title, image and toolbar keep showing the last result.
        handler.removeMessages(TIMEOUT_MESSAGE_BACK)
    }

    companion object {

        fun newInstance(): Fragment {
            return BondStatusFragment()
        }

    }

}
