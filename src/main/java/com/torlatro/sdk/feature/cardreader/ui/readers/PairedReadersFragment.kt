/*
 * Lists the paired readers from the shared readers view model and turns taps into view model
 * intents: a row sends SelectReader with the reader's tag, and the button sends ConnectReader. The
 * observer acts only on the Readers state. It swaps the button for a spinner while loading and
 * reports the reader list to analytics once, the first time loading ends. TextRowsAdapter holds
 * the rows as pairs of text and click action, and redraws all of them on each assignment.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * The paired readers: tapping one shows its details, the button starts pairing a new one. While
 * the readers load, a spinner shows instead of the button.
 */
internal class PairedReadersFragment : Fragment() {

    private val viewModel: CardReadersViewModel by activityViewModels()

    private val adapter = TextRowsAdapter()
    /**
     * Becomes true after the first report. It lives with the fragment instance, so a new view on
     * the same instance does not report again, while a recreated fragment starts at false.
     */
    private var reported = false

    private lateinit var progress: ProgressBar
    private lateinit var connectButton: Button

    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        if (state !is ReadersSettingsViewModel.State.Readers) return@Observer
        progress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        connectButton.visibility = if (state.isLoading) View.GONE else View.VISIBLE
        adapter.rows = state.readers.map { reader ->
            "${reader.info.name}\n${reader.javaClass.simpleName}" to {
                viewModel.intent(ReadersSettingsViewModel.ViewIntent.SelectReader(reader.tag))
            }
        }
        // For Readers(loading, []) then Readers(not loading, [a, b]) then Readers(not loading,
        // [a]), only [a, b] is reported.
        if (!state.isLoading && !reported) {
            reported = true
            report(state.readers)
        }
    }

    private fun report(readers: List<CardReaderState>) {
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ViewedReaderList(readers))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.pairing_fragment_paired_readers, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.pairing_paired_readers_title)
            setNavigationOnClickListener { activity?.onBackPressed() }
        }
        progress = view.findViewById(R.id.pairing_paired_readers_progress)
        connectButton = view.findViewById(R.id.pairing_paired_readers_connect_button)
        connectButton.setOnClickListener { viewModel.intent(ReadersSettingsViewModel.ViewIntent.ConnectReader) }
        view.findViewById<RecyclerView>(R.id.pairing_paired_readers_list).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // Observed with the view's lifecycle, and only after progress and connectButton are
        // assigned, since the observer writes to both.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    companion object {
        fun newInstance(): Fragment = PairedReadersFragment()
    }
}

/**
 * One tappable line of text per row, for the readers and device lists.
 */
internal class TextRowsAdapter : RecyclerView.Adapter<TextRowsAdapter.Row>() {

    var rows: List<Pair<String, () -> Unit>> = emptyList()
        set(value) {
            // Every assignment redraws all rows, with no diffing.
            field = value
            notifyDataSetChanged()
        }

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.pairing_item_reader, parent, false) as TextView)

    override fun onBindViewHolder(holder: Row, position: Int) {
        val (text, onClick) = rows[position]
        holder.text.text = text
        // Set on every bind, since a recycled holder would otherwise keep the click action of its
        // previous row.
        holder.text.setOnClickListener { onClick() }
    }
}
