/*
 * Shows the card reader models offered by the shared view model, one list row per model, and lets
 * the user pick a model or open a page to buy a reader. After the view is built, the fragment
 * observes state from the activity-scoped view model. Each SelectModel state is mapped to adapter
 * rows, and then the postponed enter transition is released. Models with at least one powered-on
 * detected reader share one animated bullet drawable, which is created in onViewCreated and
 * stopped in onDestroyView.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.pairing.AvailableModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.AnimatableRestarter
import java.util.concurrent.TimeUnit

internal class AvailableModelsFragment : Fragment() {

    /**
     * Scoped to the host activity, so state and intents are shared with anything else in that
     * activity that asks for this view model.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AvailableModelsAdapter
    /**
     * Null until onViewCreated, and stays null if creation fails; rows then get no bullet.
     */
    private var detectedReadersDrawable: AnimatedVectorDrawableCompat? = null

    /**
     * Only SelectModel states update the list; every other state is ignored.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.SelectModel -> onSelectModel(state)
        }
    }

    /**
     * Held in a var and run only after the buy page has been launched.
     */
    private var reportClickedBuyReader: () -> Unit = {
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ClickedBuyReader)
    }

    private fun onSelectModel(state: ReadersSettingsViewModel.State.SelectModel) {
        adapter.update(state.availableModels.map { it.toReaderInfo() })
        // Posting lets the list lay out its new rows before the transition starts; the one-second
        // timeout in onViewCreated starts it anyway if no state arrives.
        recyclerView.post { startPostponedEnterTransition() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.pairing_fragment_available_models, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Callbacks are cleared before stopping, so the registered restarter cannot act on the
        // stopped drawable.
        detectedReadersDrawable?.clearAnimationCallbacks()
        detectedReadersDrawable?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)

        recyclerView = view.findViewById(R.id.pairing_available_models_list)
        toolbar = view.findViewById(R.id.toolbar)

        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        adapter = AvailableModelsAdapter(layoutInflater, ::onBuyReaderClick)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        detectedReadersDrawable = AnimatedVectorDrawableCompat.create(view.context, R.drawable.pairing_reader_detected_bullet)?.apply {
            // The restarter receives both the list and this drawable, so one shared animation
            // serves every row that shows it.
            registerAnimationCallback(AnimatableRestarter(recyclerView, this))
        }

        recyclerView.adapter = adapter

        // Registered last, because onSelectModel and toReaderInfo need the adapter, list and
        // bullet drawable already set.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    internal fun onBuyReaderClick() {
        // The URL is a translated string resource, resolved with the account locale source.
        val url = InternalDependencyHolder.instance.translations
            .translate(Translations.LocaleSource.Account, R.string.url_buy_card_reader)

        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

        reportClickedBuyReader()
    }

    private fun AvailableModel.toReaderInfo(): AvailableModelsAdapter.ReaderInfo {
        val readerResources = readerModel.toReaderResources(ReaderColor.Unknown)
        // Example: two detected readers powered on and one off give "2 " plus the plural form for
        // 2, and the shared bullet; if none are on, both text and bullet are null.
        val detectedReaders = detected.filter { it.isPowerOn }
        val bullet = when {
            detectedReaders.isEmpty() -> null
            else -> detectedReadersDrawable
        }

        return AvailableModelsAdapter.ReaderInfo(
            readerModel = readerModel,
            onClick = ::onReaderInfoClick,
            readerImage = readerResources.image,
            readerModelName = readerResources.textModelName,
            connectionTypeName = R.string.card_reader_connection_type_bt,
            detectedReaders = when {
                detectedReaders.isEmpty() -> null
                else -> detectedReaders.size
                    .toString() + " " + resources.getQuantityString(R.plurals.pairing_select_reader_detected, detectedReaders.size)
            },
            detectedReadersDrawable = bullet)
    }

    /**
     * Called from a row click; the view model decides what happens next.
     */
    internal fun onReaderInfoClick(readerModel: ReaderModel) {
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.SelectModel(readerModel))
    }

    companion object {
        /**
         * Takes no arguments, because all data comes from the shared view model.
         */
        fun newInstance(): Fragment {
            return AvailableModelsFragment()
        }
    }
}
