/*
 * Shows the devices found while scanning for one reader model, and turns taps into intents for the
 * shared readers view model. A row asks to bond that device by address, the USB button asks for
 * the cable instructions, and the help button sends Info. The observer acts only on the Scanning
 * state and rewrites the title, the USB button and the rows each time.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * The readers of the chosen model found nearby; tapping one pairs it. A model-3 reader may also be
 * connected with its USB cable; help shows where to get support.
 */
internal class ScanningFragment : Fragment() {

    private val viewModel: CardReadersViewModel by activityViewModels()

    private val adapter = TextRowsAdapter()

    /**
     * Set in onViewCreated before observing starts, since the observer writes to both.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var usbButton: Button

    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        if (state !is ReadersSettingsViewModel.State.Scanning) return@Observer
        // The model's name text comes from its resources for the colour of the first device found,
        // or for ReaderColor.Unknown while none has been found.
        toolbar.setTitle(state.model.toReaderResources(state.devices.firstOrNull()?.color ?: ReaderColor.Unknown).textModelName)
        // Only the DatecsV3 model offers the USB path.
        usbButton.visibility = if (state.model == ReaderModel.DatecsV3) View.VISIBLE else View.GONE
        // Each row reads as the device name, a space, then its code.
        adapter.rows = state.devices.map { device ->
            "${device.name} ${device.code}" to { viewModel.intent(ReadersSettingsViewModel.ViewIntent.BondDevice(device.address)) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.pairing_fragment_scanning, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        usbButton = view.findViewById(R.id.pairing_scanning_usb_button)
        usbButton.setOnClickListener { viewModel.intent(ReadersSettingsViewModel.ViewIntent.ConnectWithUsb) }
        view.findViewById<Button>(R.id.pairing_scanning_help_button)
            .setOnClickListener { viewModel.intent(ReadersSettingsViewModel.ViewIntent.Info) }
        view.findViewById<RecyclerView>(R.id.pairing_scanning_list).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // Tied to the view's lifecycle, so updates stop when the view is destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    companion object {
        fun newInstance(): Fragment = ScanningFragment()
    }
}
