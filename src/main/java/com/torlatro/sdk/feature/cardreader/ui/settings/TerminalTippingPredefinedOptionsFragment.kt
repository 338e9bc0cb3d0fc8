/*
 * Shows up to three predefined tip options and opens an editing sheet on request. newInstance
 * packs the options, currency, limit, reader model and edit mode into the arguments. Lazy
 * properties read them back and feed the factory of an activity-scoped view model. Once the view
 * exists, the option views first show the argument values, then follow the view model's state:
 * Updated redraws them, and EditPredefinedOptions shows a TerminalTippingSettingsModalFragment as
 * a child. The fragment must be built through newInstance, or given equal arguments, because a
 * missing options list or currency throws once those values are first read.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.EditMode
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.Factory
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.Currency

/**
 * Displays the [TerminalTippingPredefinedOptionsViewModel.State.Updated.options] and shows
 * [TerminalTippingSettingsModalFragment] when the options are to be edited.
 */
class TerminalTippingPredefinedOptionsFragment : Fragment() {

    companion object {
        val TAG = "TerminalTippingPredefinedOptionsFragment"

        private const val OPTIONS_KEY =
            "TerminalTippingPredefinedOptionsFragment.Options.Key"
        private const val CURRENCY_KEY =
            "TerminalTippingPredefinedOptionsFragment.Currency.Key"
        private const val MAX_PERCENTAGE_KEY =
            "TerminalTippingPredefinedOptionsFragment.MaxPercentage.Key"
        private const val READER_MODEL_KEY =
            "TerminalTippingPredefinedOptionsFragment.ReaderModel.Key"
        private const val EDIT_MODE_KEY =
            "TerminalTippingPredefinedOptionsFragment.EditMode.Key"

        /**
         * Creates an instance of the [TerminalTippingPredefinedOptionsFragment] fragment.
         *
         * @param isTippingEnabled Whether or not tipping is enabled in the input screen.
         * @param options The current predefined tipping options.
         * @param currency The currency to be used for tipping.
         * @param maxPercentage The maximum percentage allowed for tipping.
         * @param model A specification of the particular tipping implementation to use.
         * @param editModeOrdinal The ordinal of the initial [EditMode].
         *
         * @return An instance of [TerminalTippingPredefinedOptionsFragment].
         */
        fun newInstance(
            isTippingEnabled: Boolean,
            options: List<Int>,
            currency: Currency,
            maxPercentage: Int,
            model: ReaderModel = ReaderModel.DatecsTouchV1,
            editModeOrdinal: Int = EditMode.PERCENT.ordinal,
        ) =
            TerminalTippingPredefinedOptionsFragment().apply {
                val args = Bundle()
                // This key is a literal rather than one of the constants above, and
                // TerminalTippingCustomAmountFragment writes the same literal.
                args.putBoolean(
                    "TippingSettings.TippingEnabled.Key",
                    isTippingEnabled
                )
                // Bundle only takes an ArrayList of integers, so any List is copied into one.
                args.putIntegerArrayList(OPTIONS_KEY, ArrayList(options))
                args.putSerializable(CURRENCY_KEY, currency)
                args.putInt(MAX_PERCENTAGE_KEY, maxPercentage)
                args.putSerializable(READER_MODEL_KEY, model)
                args.putInt(EDIT_MODE_KEY, editModeOrdinal)
                arguments = args
            }
    }

    private val initialOptions: List<Int> by lazy {
        // A null or empty list both become null via takeIf, so requireNotNull throws
        // IllegalArgumentException on first access, e.g. from the view model factory or
        // onViewCreated.
        requireNotNull(arguments?.getIntegerArrayList(OPTIONS_KEY).takeIf { !it.isNullOrEmpty() }) {
            "Empty options list"
        }
    }

    private val currency by lazy {
        requireNotNull(arguments?.getSerializable(CURRENCY_KEY) as? Currency) {
            "Unknown currency"
        }
    }

    private val maxPercentage by lazy {
        // getInt returns 0 for an absent key, so this only throws when there are no arguments at
        // all.
        requireNotNull(arguments?.getInt(MAX_PERCENTAGE_KEY)) {
            "Unknown max percentage"
        }
    }

    private val initialEditMode: EditMode by lazy {
        // If there are no arguments or modeByOrdinal gives null, PERCENT is used, the same default
        // as newInstance.
        arguments?.getInt(EDIT_MODE_KEY)?.let { EditMode.modeByOrdinal(it) } ?: EditMode.PERCENT
    }

    private val readerModel by lazy {
        // A missing or non-ReaderModel value falls back to the same default that newInstance uses.
        arguments?.getSerializable(READER_MODEL_KEY) as? ReaderModel
            ?: ReaderModel.DatecsTouchV1
    }

    /**
     * Keeps the sheet this fragment last showed, so a repeated edit state can be checked against
     * it.
     */
    private var selectionBottomSheet: TerminalTippingSettingsModalFragment? = null

    /**
     * Being activity-scoped, the factory only runs when the activity has no instance yet. A later
     * instance of this fragment reuses the existing view model, and its own arguments are then not
     * passed to it.
     */
    private val viewModel: TerminalTippingPredefinedOptionsViewModel by activityViewModels {
        Factory(
            initialOptions,
            currency,
            maxPercentage,
            initialEditMode,
            readerModel,
        )
    }

    /**
     * Assigned in onViewCreated, so updateOptionViews must not run before the view is created.
     */
    private lateinit var optionViews: List<TerminalTippingPredefinedOptionView>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.fragment_terminal_tipping_predefined_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (parentFragment as? TerminalTippingSettingsFragment)?.apply {
            setTitle(R.string.in_app_tipping_predefined_tip)
            resetAccessibilityFocus()
        }

        view.findViewById<ImageView>(R.id.tipping_pre_defined_options_edit).setOnClickListener {
            viewModel.intent(ViewIntent.StartEdit)
        }

        optionViews = listOf(
            view.findViewById(R.id.tipping_pre_defined_option_1),
            view.findViewById(R.id.tipping_pre_defined_option_2),
            view.findViewById(R.id.tipping_pre_defined_option_3),
        )

        // Draws the argument values at once, before any state arrives, so the options never appear
        // blank.
        updateOptionViews(initialOptions, currency, initialEditMode)

        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state is State.Updated) {
                updateOptionViews(state.options, state.currency, state.editMode)
            } else if (state is State.EditPredefinedOptions) {
                // A sheet is shown only if the tracked one is not visible and no fragment with its
                // tag is registered in the child manager. This keeps a re-delivered edit state
                // from stacking a second sheet.
                if (selectionBottomSheet?.isVisible != true &&
                    childFragmentManager.findFragmentByTag(TerminalTippingSettingsModalFragment.TAG) == null
                ) {
                    TerminalTippingSettingsModalFragment().also {
                        it.show(childFragmentManager, TerminalTippingSettingsModalFragment.TAG)
                        selectionBottomSheet = it
                    }
                }
            }
        }
    }

    /**
     * Updates all predefined options views with [TerminalTippingPredefinedOptionView.bind].
     */
    private fun updateOptionViews(
        options: List<Int>,
        currency: Currency,
        editMode: EditMode,
    ) {
        // zip stops at the shorter list. With options [10, 15, 20], the views get numbers 1, 2 and
        // 3. Options past the third are ignored, and with fewer options the remaining views keep
        // their old content.
        optionViews.zip(options).forEachIndexed { index: Int, (view: TerminalTippingPredefinedOptionView, option: Int) ->
            view.bind(index + 1, option, editMode, currency)
            // The description uses the raw option value whatever the edit mode, not the percent or
            // currency text shown by bind.
            view.contentDescription =
                getString(
                    R.string.touch_settings_tipping_predefined_option_content_desc,
                    index + 1,
                    option
                )
        }
    }
}
