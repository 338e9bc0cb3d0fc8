/*
 * Builds the details screen for the card reader chosen in the activity-scoped view model. Each
 * `ReaderSelected` state becomes a fresh list of `ReaderInfoAdapter.ItemType` rows: one header row
 * that reflects connection and software update status, then fixed detail rows. The adapter calls
 * back into `onForgetReader` for the forget action. That method asks for confirmation before
 * sending a `ForgetReader` intent. The enter transition is held until the first list is posted,
 * and analytics events are reported when the details, the forget dialog and its confirmation are
 * seen.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.isP2peEligible
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.readers.ReaderInfoAdapter.ItemType
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class ReaderInfoFragment : Fragment() {
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ReaderInfoAdapter
    /**
     * Scoped to the activity, so this fragment reads the same state as the screens that pick the
     * reader.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()
    /**
     * Kept so `onDestroyView` can dismiss a dialog that is still open, which stops it from
     * outliving the view.
     */
    private var forgetDialog: AlertDialog? = null
    /**
     * Created and started only on first access. Because it is a `Lazy`, `onDestroyView` can check
     * `isInitialized` and skip creating a drawable just to stop it.
     */
    private val updateInProgressDrawable: Lazy<AnimatedVectorDrawableCompat?> = lazy {
        AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.pairing_update_in_progress_bullet)?.apply {
            start()
        }
    }
    /**
     * Clears itself after its first run. `onReaderSelected` runs on every state emission, but
     * `ViewedReaderDetails` is reported only once per fragment instance.
     */
    private var reportViewedReaderDetails: ((CardReaderState) -> Unit)? = { reader ->
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ViewedReaderDetails(reader))
        reportViewedReaderDetails = null
    }
    /**
     * Unlike the details event, this one and the click event below report on every call.
     */
    private var reportViewedForgetPopup: (CardReaderState) -> Unit = { reader ->
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ViewedForgetPopup(reader))
    }
    private var reportClickedForgetPopup: (CardReaderState) -> Unit = { reader ->
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ClickedForgetReader(reader))
    }

    companion object {
        fun newInstance(): Fragment = ReaderInfoFragment()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The transition starts once `onReaderSelected` posts the first list. If no
        // `ReaderSelected` state arrives, the framework starts it after one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        recyclerView = view.findViewById(R.id.pairing_reader_info_list)

        // The adapter gets `onForgetReader` as the handler for its forget action.
        adapter = ReaderInfoAdapter(layoutInflater, this::onForgetReader)

        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // `observer` is a property, so it is already initialized when this runs. Using
        // `viewLifecycleOwner` detaches it when the view is destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    /**
     * P2PE-eligible readers get the P2PE compliance string. All others get the DSS one.
     */
    private fun getComplianceText(readerInfo: CardReaderInfo): String = getString(
        if (readerInfo.isP2peEligible)
            R.string.pairing_reader_info_compliance_p2pe
        else
            R.string.pairing_reader_info_compliance_dss
    )

    internal fun onForgetReader(reader: CardReaderState) {
        // The reader name goes into the message by plain text replacement of the `%@` placeholder,
        // not through format arguments.
        val dialog = AlertDialog.Builder(requireActivity(), R.style.ZalsaVel_Theme_Dialog)
            .setTitle(getString(R.string.pairing_reader_info_forget_reader_dialog_title))
            .setMessage(getString(R.string.pairing_reader_info_forget_reader_dialog_message).replace("%@", reader.info.name))
            .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ ->
                viewModel.intent(ReadersSettingsViewModel.ViewIntent.ForgetReader(reader.tag))
                dialogInterface.dismiss()
                // Reported only on the OK path, after the intent is sent. Cancel dismisses the
                // dialog and reports nothing.
                reportClickedForgetPopup(reader)
            }
            .setNegativeButton(getString(android.R.string.cancel)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }.create()
        dialog.show()
        reportViewedForgetPopup(reader)
        // Only the most recent dialog is kept for dismissal in `onDestroyView`.
        forgetDialog = dialog
    }

    /**
     * Every state other than `ReaderSelected` is ignored, so the list keeps showing the last
     * reader built.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state -> if (state is ReadersSettingsViewModel.State.ReaderSelected) onReaderSelected(state) }

    private fun onReaderSelected(state: ReadersSettingsViewModel.State.ReaderSelected) {
        val l = mutableListOf<ReaderInfoAdapter.ItemType>()
        val reader = state.reader
        // Holds the negation of `capabilities.isIntegratedReader`, and that value is what every
        // header row receives.
        val isIntegrated = !reader.info.capabilities.isIntegratedReader
        val resources = reader.info.model.toReaderResources(reader.info.color)
        // First `removePrefix` drops a leading "zalsaVel ", then `replace` drops every other
        // occurrence. For example, a title string "Reader" and name "zalsaVel Go" give "Reader
        // zalsaVel Go", which becomes "Reader Go".
        val titleText =
            (getString(R.string.pairing_paired_readers_title) + " " + state.reader.info.name).removePrefix("zalsaVel ").replace("zalsaVel ", "")

        // `DatecsTouchV1` always uses its own fixed string in place of the built title.
        val title = if (reader.info.model == ReaderModel.DatecsTouchV1) getString(R.string.card_reader_datecs_touch_V1) else titleText

        // Header choice works like this: a disconnected reader gets `InfoPresentation` with false,
        // and a connected, up-to-date reader gets it with true. A connected reader in the
        // `Unknown` state gets no header row at all.
        if (reader is CardReaderState.Connected) {
            when (val softwareUpdateState = reader.updateState) {
                is ReaderSoftwareUpdateState.Unknown -> { /* no-op */
                }
                is ReaderSoftwareUpdateState.UpToDate -> {
                    l.add(ItemType.InfoPresentation(resources.image, title, isIntegrated, reader, true))
                }
                is ReaderSoftwareUpdateState.InProgress -> {
                    // Progress is rounded up and used for both the bar value and the label. For
                    // example, 42.1 becomes 43 and the label reads "43%".
                    l.add(
                        ItemType.Updating(
                            ceil(softwareUpdateState.progress).toInt(),
                            getString(R.string.pairing_reader_info_update_update_in_progress).replace(
                                "%@",
                                "${ceil(softwareUpdateState.progress).toInt()}%"
                            ),
                            R.color.progressIndicator,
                            resources.image,
                            R.string.pairing_reader_info_update_update_in_progress_description,
                            title,
                            isIntegrated,
                            reader
                        )
                    )
                }
                is ReaderSoftwareUpdateState.Failed -> {
                    // A failed update shows zero progress and "0%". It uses the grouped-background
                    // colour in place of the progress colour and reuses the in-progress text.
                    l.add(
                        ItemType.Updating(
                            0,
                            getString(R.string.pairing_reader_info_update_update_in_progress).replace("%@", "0%"),
                            R.color.backgroundGroupedSecondary,
                            resources.image,
                            R.string.pairing_reader_info_update_update_in_progress_description,
                            title,
                            isIntegrated,
                            reader
                        )
                    )
                }
                is ReaderSoftwareUpdateState.Rebooting -> {
                    // Rebooting passes -1 as progress, the restarting text, and a null
                    // description.
                    l.add(
                        ItemType.Updating(
                            -1,
                            getString(R.string.pairing_reader_info_update_update_restarting),
                            R.color.progressIndicator,
                            resources.image,
                            null,
                            title,
                            isIntegrated,
                            reader
                        )
                    )
                }
            }
        } else {
            l.add(ItemType.InfoPresentation(resources.image, title, isIntegrated, reader, false))
        }

        // Detail rows always appear in this order: model, serial, software, firmware, optional
        // Bluetooth, compliance.
        l.add(ItemType.DetailText(R.string.pairing_reader_info_model_name, getString(resources.textModelName)))

        l.add(ItemType.DetailText(R.string.pairing_reader_info_serial_number, reader.info.serial))

        l.add(ItemType.DetailText(R.string.pairing_reader_info_software_version, reader.info.software.softwareVersionName))

        l.add(ItemType.DetailText(R.string.pairing_reader_info_firmware_version, reader.info.software.firmwareVersion))

        // The Bluetooth row is added only when the reader reports a Bluetooth version.
        reader.info.software.bluetoothVersion?.let {
            l.add(ItemType.DetailText(R.string.pairing_reader_info_bluetooth_version, it))
        }

        l.add(ItemType.DetailText(R.string.pairing_reader_info_compliance, getComplianceText(reader.info)))

        // The whole list is replaced on each state, so `notifyDataSetChanged` rebinds every row
        // rather than animating changes.
        adapter.items = l

        adapter.notifyDataSetChanged()
        // Strips only a leading "zalsaVel " from the raw name, unlike the header title. The content
        // description copies the resulting title for accessibility.
        toolbar.title = state.reader.info.name.removePrefix("zalsaVel ")
        toolbar.contentDescription = toolbar.title.toString()

        // Posting waits until the RecyclerView has handled the new items before the postponed
        // transition is released.
        recyclerView.post {
            startPostponedEnterTransition()
        }

        // The safe call makes this a no-op after the first report, because the lambda nulls
        // itself.
        reportViewedReaderDetails?.invoke(state.reader)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.pairing_fragment_reader_info, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the animation only if it was ever created. The pending forget dialog is then
        // closed along with the view.
        if (updateInProgressDrawable.isInitialized()) {
            updateInProgressDrawable.value?.stop()
        }
        forgetDialog?.dismiss()
    }
}
