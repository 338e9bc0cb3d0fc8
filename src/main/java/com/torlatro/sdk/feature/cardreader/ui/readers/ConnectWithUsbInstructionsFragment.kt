/*
 * Shows the USB cable instructions on the shared pairing message layout. Its Next button sends
 * Continue to the activity-wide readers view model, which decides what follows.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * Tells how to connect the reader with its USB cable; the attached reader is then paired from the
 * USB attached screen. Next goes back to scanning.
 */
internal class ConnectWithUsbInstructionsFragment : Fragment() {

    /**
     * Scoped to the activity, so every pairing screen works with the same instance and state.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.pairing_fragment_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.pairing_scanning_usb)
            setNavigationOnClickListener { activity?.onBackPressed() }
        }
        view.findViewById<TextView>(R.id.pairing_message_text).setText(R.string.pairing_usb_instructions)
        view.findViewById<Button>(R.id.pairing_message_button).apply {
            setText(R.string.pairing_next)
            // No navigation happens here; the next screen comes from how the view model reacts to
            // Continue.
            setOnClickListener { viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue) }
        }
    }

    companion object {
        /**
         * Needs no arguments, so every instance is the same.
         */
        fun newInstance(): Fragment = ConnectWithUsbInstructionsFragment()
    }
}
