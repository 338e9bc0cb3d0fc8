/*
 * Holds the screen state for editing a card reader's predefined tip options, driven by view
 * intents. Each intent goes through reduce, which picks a handler by the current state and returns
 * the next State. MutableState then hands the old and new state to mutate, which pushes changed
 * options to the payment configuration manager as the reader's tipping presets. Edits work on a
 * nullable copy of the options, with one error slot per option.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.KeyPadType
import java.util.Currency

val Log.Companion.TerminalTippingPredefinedOptionsViewModel by lazy { Log.get("TerminalTippingPredefinedOptionsViewModel") }

/**
 * Caps the character count of one typed option; RAW and DOUBLE_ZERO input is ignored once the
 * result would pass it.
 */
private const val MAX_INPUT_LENGTH = 3

internal class TerminalTippingPredefinedOptionsViewModel private constructor(
    initialOptions: List<Int>,
    currency: Currency,
    initialEditMode: EditMode,
    maxPercentage: Int,
    private val readerModel: ReaderModel,
    paymentManager: Lazy<PaymentConfigurationManager>,
) : ViewModel() {

    enum class EditError {
        NONE,
        EMPTY,
        GRATUITY_TOO_LOW,
        GRATUITY_TOO_HIGH
    }

    enum class EditMode {
        PERCENT,
        AMOUNT;

        companion object {
            /**
             * Maps a stored ordinal back to its mode; an ordinal outside 0..1 throws
             * ArrayIndexOutOfBoundsException.
             */
            fun modeByOrdinal(ordinal: Int) = values()[ordinal]
        }
    }

    sealed class State {

        class Updated(
            val options: List<Int>,
            val currency: Currency,
            val editMode: EditMode,
            val maxPercentage: Int
        ) : State()

        /**
         * initialOptions keeps the pre-edit values so that CancelEdit can restore them and mutate
         * can tell whether anything changed; modifiedOptions holds null for a cleared slot.
         */
        data class EditPredefinedOptions(
            val initialOptions: List<Int>,
            val modifiedOptions: List<Int?>,
            val currency: Currency,
            val maxPercentage: Int,
            val editMode: EditMode,
            val editErrors: List<EditError>
        ) : State()
    }

    sealed class ViewIntent {
        object StartEdit : ViewIntent()
        class ChangeEditMode(val editMode: EditMode) : ViewIntent()
        class UpdateOptionValue(val type: KeyPadType, val index: Int, val value: Int?) : ViewIntent()
        object ConfirmEdit : ViewIntent()
        object CancelEdit : ViewIntent()
    }

    /**
     * Delegates to the given Lazy, so when the view model is built through Factory the global
     * lookup runs only when mutate first sends presets.
     */
    private val paymentConfigurationManager by paymentManager

    constructor(
        initialOptions: List<Int>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage: Int,
        readerModel: ReaderModel,
        paymentConfigurationManager: PaymentConfigurationManager,
    ) : this(
        initialOptions,
        currency,
        initialEditMode,
        maxPercentage,
        readerModel,
        lazyOf(paymentConfigurationManager)
    )

    // Resolves the configuration manager from the global context on first use
    private constructor(
        initialOptions: List<Int>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage: Int,
        readerModel: ReaderModel,
    ) : this(
        initialOptions,
        currency,
        initialEditMode,
        maxPercentage,
        readerModel,
        lazy<PaymentConfigurationManager> {
            TorlatroGlobalContext.get(KeyTag(PaymentConfigurationManager::class.java), null)
        }
    )

    /**
     * Builds through the private constructor, so the configuration manager comes from the global
     * context rather than being passed in.
     */
    class Factory(
        private val initialOptions: List<Int>,
        private val currency: Currency,
        private val maxPercentage: Int,
        private val initialEditMode: EditMode,
        private val readerModel: ReaderModel,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TerminalTippingPredefinedOptionsViewModel(
                initialOptions,
                currency,
                initialEditMode,
                maxPercentage,
                readerModel
            ) as T
        }
    }

    private fun Int?.toStringOrBlank(): String {
        return this?.toString() ?: ""
    }

    /**
     * Starts outside edit mode; ::mutate is handed to MutableState as its transition callback.
     */
    private val _state = MutableState.create<State>(State.Updated(initialOptions, currency, initialEditMode, maxPercentage), ::mutate)
    val state: LiveData<State> = _state.toLiveData()

    /**
     * Logs every transition, including those where the reducer returns the current state
     * unchanged.
     */
    fun intent(intent: ViewIntent) = _state.update {
        val new = reduce(it, intent)
        Log.TerminalTippingPredefinedOptionsViewModel.d("State: $it -> $new Intent: $intent")
        new
    }

    internal fun mutate(old: State, state: State) {
        // Only leaving edit mode with different options sends anything: CancelEdit restores
        // initialOptions and so never sends, while confirming [10, 15, 20] edited to [10, 18, 20]
        // sends the new list.
        if (old is State.EditPredefinedOptions && state is State.Updated) {
            if (old.initialOptions != state.options) {
                paymentConfigurationManager.action(
                    PaymentConfigurationManager.Action.UpdateTippingPresets(
                        readerModel,
                        state.options
                    )
                )
            }
        }
    }

    internal fun reduce(current: State, intent: ViewIntent): State = when (current) {
        is State.Updated -> reduce(current, intent)
        is State.EditPredefinedOptions -> reduce(current, intent)
    }

    /**
     * Outside edit mode only StartEdit has an effect; it seeds both option lists with the current
     * options and one NONE error per option.
     */
    private fun reduce(current: State.Updated, intent: ViewIntent): State = when (intent) {
        ViewIntent.StartEdit -> State.EditPredefinedOptions(
            current.options,
            current.options,
            current.currency,
            current.maxPercentage,
            current.editMode,
            current.options.map { EditError.NONE }
        )

        else -> current
    }

    private fun reduce(current: State.EditPredefinedOptions, intent: ViewIntent): State = when (intent) {
        is ViewIntent.ChangeEditMode -> current.copy(editMode = intent.editMode)
        is ViewIntent.UpdateOptionValue -> {
            // Only the slot at intent.index changes. RAW appends the digit as text: 12 then 5
            // gives 125, but 125 then 5 stays 125 because four characters pass the cap, and an
            // empty slot then 7 gives 7.
            val modifiedOptions = current.modifiedOptions.mapIndexed { index, option ->
                when (index) {
                    intent.index -> when (intent.type) {
                        KeyPadType.RAW -> {
                            if (option.toStringOrBlank().length + 1 <= MAX_INPUT_LENGTH) {
                                (option.toStringOrBlank() + intent.value).toInt()
                            } else option
                        }
                        // Drops the last digit: 125 becomes 12, while a single digit 5 leaves an
                        // empty string that parses to null and marks the slot empty; a null slot
                        // stays null.
                        KeyPadType.BACK -> option.toString().dropLast(1).toIntOrNull()
                        KeyPadType.DOUBLE_ZERO -> {
                            // Appends two zeros only to a one-digit value or an empty slot: 5
                            // gives 500, an empty slot gives 0, and 12 is left unchanged.
                            if (option.toStringOrBlank().length + 2 <= MAX_INPUT_LENGTH) {
                                (option.toStringOrBlank() + "00").toInt()
                            } else option
                        }
                        else -> option
                    }
                    else -> option
                }
            }

            val errors = current.editErrors.mapIndexed { index, editError ->
                when (index) {
                    // Checks run in order, so the upper bound only sees positive values: with
                    // maxPercentage 30, 0 gives GRATUITY_TOO_LOW, 31 gives GRATUITY_TOO_HIGH and
                    // 30 gives NONE.
                    intent.index -> when (modifiedOptions[index]) {
                        null -> EditError.EMPTY
                        in Int.MIN_VALUE..0 -> EditError.GRATUITY_TOO_LOW
                        !in 0..current.maxPercentage -> EditError.GRATUITY_TOO_HIGH
                        else -> EditError.NONE
                    }
                    else -> editError
                }
            }

            current.copy(modifiedOptions = modifiedOptions, editErrors = errors)
        }
        // Confirming drops cleared slots without consulting editErrors, so [10, null, 20] becomes
        // [10, 20].
        ViewIntent.ConfirmEdit -> State.Updated(
            current.modifiedOptions.filterNotNull(),
            current.currency,
            current.editMode,
            current.maxPercentage
        )
        // Restores the pre-edit options but keeps the current edit mode.
        ViewIntent.CancelEdit -> State.Updated(
            current.initialOptions,
            current.currency,
            current.editMode,
            current.maxPercentage
        )
        else -> current
    }
}
