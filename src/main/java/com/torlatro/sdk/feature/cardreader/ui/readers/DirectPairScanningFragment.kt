/*
 * Shows the direct-pair scanning screen for one card reader and drives pairing from the shared
 * view model's state. Each DirectPairScanning state sets the toolbar title, reader image and
 * pairing code, then looks for a scanned device with that code. A powered-on match asks the view
 * model to bond with its address; a powered-off match shows a power-on hint and reports an
 * analytics event. Independently, a timer tied to the view reports pairing as failed after the
 * timeout. Views must be bound before the state is observed, because the observer writes to them.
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

import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.concurrent.TimeUnit

/**
 * Timeout in seconds, converted to milliseconds when the timer runs (30 becomes 30000 ms).
 */
private const val TIMEOUT_DIRECT_PAIR_SCANNING = 30L

internal class DirectPairScanningFragment : Fragment(), TransitionController {

    override val sharedElementTags: MutableSet<String> = mutableSetOf()

    /**
     * Scoped to the host activity, so this fragment shares state and intents with the activity's
     * other screens.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()

    private lateinit var toolbar: Toolbar
    private lateinit var readerImage: ImageView
    private lateinit var subTitle: TextView
    private lateinit var powerOnText: TextView

    /**
     * Every state other than DirectPairScanning is ignored, so the screen keeps showing its last
     * scanning content.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> {
        if (it is ReadersSettingsViewModel.State.DirectPairScanning) {
            onScanning(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.pairing_fragment_direct_pair_scanning,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        readerImage = view.findViewById(R.id.direct_pair_reader_image)
        subTitle = view.findViewById(R.id.direct_pair_scanning_sub_title)
        powerOnText = view.findViewById(R.id.direct_pair_not_power_on)
        // Registered only after all lateinit views are assigned, since the observer may run right
        // away and write to them.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
        // Report direct pairing as failed once the scanning timeout elapses.
        viewLifecycleOwner.lifecycleScope.launch {
            // The timer is not reset by state updates; it is cancelled only when the view is
            // destroyed before it elapses.
            delay(TimeUnit.SECONDS.toMillis(TIMEOUT_DIRECT_PAIR_SCANNING))
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.DirectPairFailed)
        }
    }

    private fun onScanning(it: ReadersSettingsViewModel.State.DirectPairScanning) {
        val readerResources = it.model.toReaderResources(it.directPair.readerColor)
        toolbar.setTitle(readerResources.textModelName)
        readerImage.setImageResource(readerResources.image)
        subTitle.text = it.directPair.code
        val bluetoothCardReader =
            it.devices.firstOrNull { d -> d.code == it.directPair.code }
        if (bluetoothCardReader != null) {
            if (bluetoothCardReader.isPowerOn) {
                powerOnText.visibility = View.INVISIBLE
                // Sent on every scanning update that finds the device powered on, not just once.
                viewModel.intent(
                    ReadersSettingsViewModel.ViewIntent.BondDevice(
                        address =
                        bluetoothCardReader.address
                    )
                )
            } else {
                powerOnText.visibility = View.VISIBLE
                // Reported again on each update while the matched device stays powered off.
                report(
                    Event.ViewedDirectPairPoweredOff(
                        it.directPair
                    )
                )
            }
        }
    }

    private fun report(event: Event) {
        InternalDependencyHolder.instance.analyticsReporter.report(event)
    }

    companion object {

        fun newInstance(): Fragment = DirectPairScanningFragment()
    }
}
