/*
 * Shows three predefined tip options on a tipping settings screen, reading the starting options,
 * currency, maximum percentage and edit mode from the arguments that newInstance builds. The view
 * model is shared with the host activity and is built lazily from those same arguments, so the
 * arguments must be set before any lazy field or the view model is read. When the view is created,
 * the option rows are bound straight from the arguments. They are then rebound each time the view
 * model emits Updated, while an EditPredefinedOptions state reports validation errors and opens a
 * bottom sheet. Analytics events are sent for viewing the screen, for starting an edit and for
 * each failed validation.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditError
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditMode
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import kotlinx.coroutines.launch
import java.util.Currency

class V3TippingPredefinedOptionsFragment : Fragment() {

    /**
     * Throws on first use when the options list is absent or empty, not when the fragment is
     * constructed.
     */
    private val initialOptions: List<Int> by lazy {
        arguments?.getIntegerArrayList(OPTIONS_KEY)
            ?.takeIf(List<Int>::isNotEmpty)
            ?: throw IllegalArgumentException("Empty options list")
    }

    private lateinit var optionViews: List<V3TippingPredefinedOptionView>

    private val currency: Currency by lazy {
        arguments?.getSerializable(CURRENCY_KEY) as? Currency
            ?: throw IllegalArgumentException("Unknown currency")
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so only a null arguments bundle reaches the
     * throw.
     */
    private val maxPercentage: Int by lazy {
        arguments?.getInt(MAX_PERCENTAGE_KEY) ?: throw IllegalArgumentException("Unknown max percentage")
    }
    /**
     * PERCENT is used only when there are no arguments at all; a missing key gives ordinal 0 to
     * modeByOrdinal.
     */
    private val initialEditMode: EditMode by lazy {
        arguments?.let { EditMode.modeByOrdinal(it.getInt(EDIT_MODE_KEY)) } ?: EditMode.PERCENT
    }

    /**
     * Because the view model is scoped to the activity, the factory runs only when no instance
     * exists yet. A later fragment reuses the existing view model and its state instead of its own
     * arguments.
     */
    private val viewModel: V3TippingPredefinedOptionsViewModel by activityViewModels {
        V3TippingPredefinedOptionsViewModel.Factory(initialOptions, currency, maxPercentage, initialEditMode)

    }

    /**
     * Remembered so that repeated EditPredefinedOptions emissions do not open a second sheet while
     * one is showing.
     */
    private var selectionBottomSheet: V3TippingSettingsModalFragment? = null

    private var settingsImageRepository: V3TippingSettingsImageRepository? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stays null until the fragment is attached, which setSettingsImage tolerates through its
        // null-safe call.
        settingsImageRepository = V3TippingSettingsImageRepository.create(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_v3_tipping_predefined_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (parentFragment as? V3TippingSettingsFragment)?.apply {
            setToolbarTitle(R.string.v3_settings_tipping_style_predefined_title)
            resetAccessibilityFocus()
        }

        view.findViewById<OttoListItemComponent>(R.id.tipping_pre_defined_options_title)
            .setOnClickListener {
                reportClickedEditTipOptions()
                viewModel.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.StartEdit)
            }

        // List order defines the slots: index 0 is the first row and gets display number 1.
        optionViews = listOf(
            view.findViewById(R.id.tipping_pre_defined_option_1),
            view.findViewById(R.id.tipping_pre_defined_option_2),
            view.findViewById(R.id.tipping_pre_defined_option_3)
        )

        // Binds at once from the arguments, so the rows are filled before the view model emits its
        // first state.
        updateOptionViews(initialOptions, currency, initialEditMode)

        reportViewedPredefinedOptions()

        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is V3TippingPredefinedOptionsViewModel.State.Updated -> {
                    updateOptionViews(state.options, state.currency, state.editMode)
                }

                is V3TippingPredefinedOptionsViewModel.State.EditPredefinedOptions -> {
                    maybeReportEditErrors(state.editErrors, state.modifiedOptions)
                    // A result of not true covers both cases, no sheet created yet and a sheet
                    // that has been dismissed. A sheet restored by the fragment manager is found
                    // by its tag.
                    if (selectionBottomSheet?.isVisible != true &&
                        childFragmentManager.findFragmentByTag(V3TippingSettingsModalFragment.TAG) == null
                    ) {
                        V3TippingSettingsModalFragment().also {
                            it.show(childFragmentManager, V3TippingSettingsModalFragment.TAG)
                            selectionBottomSheet = it
                        }
                    }
                }
            }
        }

        setSettingsImage(view)
    }

    private fun updateOptionViews(options: List<Int>, currency: Currency, editMode: EditMode) {
        // zip stops at the shorter list. With two options, only two views are bound and the third
        // keeps its previous content, and any options beyond three are dropped.
        optionViews.zip(options).forEachIndexed { index, (view, value) ->
            val optionIndex = index + 1
            view.bind(optionIndex, value, editMode, currency)
            view.contentDescription =
                getString(R.string.touch_settings_tipping_predefined_option_content_desc, optionIndex, value)
        }
    }

    /**
     * Sends one event for each error that is not NONE, carrying the 1-based position and the value
     * at that index. For example, errors [NONE, e, NONE] with options [5, 40, 15] report position
     * 2 with value 40. modifiedOptions must be at least as long as editErrors.
     */
    private fun maybeReportEditErrors(editErrors: List<EditError>, modifiedOptions: List<Int?>) {
        if (editErrors.any { it != EditError.NONE }) {
            editErrors.forEachIndexed { index, editError ->
                if (editError != EditError.NONE) {
                    InternalDependencyHolder.getInstance().analyticsReporter.report(
                        InternalAnalyticsReporter.Event.FailedEditTipValidation(
                            index + 1,
                            editError.name,
                            modifiedOptions[index],
                            ReaderModel.DatecsV3
                        )
                    )
                }
            }
        }
    }

    private fun reportClickedEditTipOptions() =
        InternalDependencyHolder.getInstance().analyticsReporter.report(InternalAnalyticsReporter.Event.ClickedEditTipOptions(ReaderModel.DatecsV3))

    private fun reportViewedPredefinedOptions() =
        InternalDependencyHolder.getInstance().analyticsReporter.report(InternalAnalyticsReporter.Event.ViewedPredefinedTipScreen(ReaderModel.DatecsV3))

    private fun setSettingsImage(view: View) {
        val imageView = view.findViewById<ImageView>(R.id.tipping_pre_defined_image)
        // Launched in a coroutine so that the cached image lookup can suspend without holding up
        // onViewCreated.
        lifecycleScope.launch {
            // Falls back to the bundled drawable when no cached image is available
            settingsImageRepository
                ?.getCachedImage(V3TippingSettingsImageType.Percentage)
                ?.let { imageView.setImageBitmap(it) } ?: run {
                imageView.setImageResource(R.drawable.activation_v3_in_app_tipping_percent)
            }
        }
    }

    companion object {
        val TAG = "V3TippingPredefinedOptionsFragment"
        private const val OPTIONS_KEY = "V3TippingPredefinedOptionsFragment.Options.Key"
        private const val CURRENCY_KEY = "V3TippingPredefinedOptionsFragment.Currency.Key"
        private const val MAX_PERCENTAGE_KEY = "V3TippingPredefinedOptionsFragment.MaxPercentage.Key"
        private const val EDIT_MODE_KEY = "V3TippingPredefinedOptionsFragment.EditMode.Key"

        /**
         * Builds the fragment together with the arguments its lazy fields read. The
         * editModeOrdinal default matches the PERCENT fallback used when there are no arguments.
         */
        fun newInstance(
            isTippingEnabled: Boolean,
            options: List<Int>,
            currency: Currency,
            maxPercentage: Int,
            editModeOrdinal: Int = EditMode.PERCENT.ordinal
        ) =
            V3TippingPredefinedOptionsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("TippingSettings.TippingEnabled.Key", isTippingEnabled)
                    // Copied into an ArrayList because the Bundle stores integer lists only in
                    // that form.
                    putIntegerArrayList(OPTIONS_KEY, ArrayList(options))
                    putSerializable(CURRENCY_KEY, currency)
                    putInt(MAX_PERCENTAGE_KEY, maxPercentage)
                    putInt(EDIT_MODE_KEY, editModeOrdinal)
                }
            }
    }
}
