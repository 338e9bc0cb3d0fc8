/*
 * Holds the preset tip options for a V3 card reader and lets the user edit them through a keypad.
 * UI events arrive through intent, which runs reduce inside the state holder's update, logs each
 * transition and exposes the result as LiveData. State alternates between Updated and
 * EditPredefinedOptions: StartEdit opens an edit copy, key presses change one option and re-check
 * it, and ConfirmEdit or CancelEdit return to Updated. Each change also reaches mutate, which
 * sends UpdateTippingPresets for DatecsV3 only when a confirmed edit changed the options.
 */
package com.torlatro.sdk.feature.cardreader.models.settings.v3

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditError.EMPTY
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_HIGH
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_LOW
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditError.NONE
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.ViewIntent.CancelEdit
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.ViewIntent.StartEdit
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.Action.UpdateTippingPresets
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.KeyPadType
import java.util.Currency

private val Log.Companion.v3TippingPredefinedOptionsViewModel by lazy { Log.get("V3TippingPredefinedOptionsViewModel") }

/**
 * All constructors end here with the manager wrapped in a Lazy, so it is read only when mutate
 * first needs it.
 */
internal class V3TippingPredefinedOptionsViewModel private constructor(
    initialOptions: List<Int>,
    currency: Currency,
    initialEditMode: EditMode,
    maxPercentage: Int,
    paymentManager: Lazy<PaymentConfigurationManager>,
) : ViewModel() {

  /**
   * Takes a ready manager; lazyOf wraps it without any lookup.
   */
  constructor(
      initialOptions: List<Int>,
      currency: Currency,
      initialEditMode: EditMode,
      maxPercentage: Int,
      paymentConfigurationManager: PaymentConfigurationManager,
  ) : this(
      initialOptions,
      currency,
      initialEditMode,
      maxPercentage,
      lazyOf(paymentConfigurationManager),
  )

  private constructor(
      initialOptions: List<Int>,
      currency: Currency,
      initialEditMode: EditMode,
      maxPercentage: Int,
  ) : this(
      initialOptions,
      currency,
      initialEditMode,
      maxPercentage,
      lazy<PaymentConfigurationManager> {
        // Resolved from the global context on first access, which happens only in mutate after a
        // confirmed change.
        TorlatroGlobalContext.get(KeyTag(PaymentConfigurationManager::class.java), null)
      },
  )

  private val paymentConfigurationManager by paymentManager

  /**
   * mutate is handed to the state holder with the same (old, new) shape as its two State
   * arguments.
   */
  private val _state: MutableState<State> = MutableState.create(
      State.Updated(
          options = initialOptions,
          currency = currency,
          editMode = initialEditMode,
          maxPercentage = maxPercentage,
      ),
      ::mutate,
  )

  // Pushes the new presets to the reader once an edit has been confirmed with changed options
  internal fun mutate(old: State, state: State) {
    // CancelEdit restores initialOptions, which compare equal, so nothing is sent; a confirm that
    // drops a blank entry yields a shorter list and so counts as a change.
    if (old is State.EditPredefinedOptions && state is State.Updated && old.initialOptions != state.options) {
      paymentConfigurationManager.action(
          UpdateTippingPresets(
              ReaderModel.DatecsV3,
              state.options,
          )
      )
    }
  }

  /**
   * An empty option becomes an empty string, so it counts as zero digits in the length checks
   * below.
   */
  private fun Int?.toStringOrBlank(): String = this?.toString() ?: ""

  sealed class State {
    class Updated(val options: List<Int>, val currency: Currency, val editMode: EditMode, val maxPercentage: Int) : State()
    /**
     * modifiedOptions and editErrors stay index-aligned with initialOptions; a null entry is an
     * option the user has cleared.
     */
    data class EditPredefinedOptions(
        val initialOptions: List<Int>,
        val modifiedOptions: List<Int?>,
        val currency: Currency,
        val maxPercentage: Int,
        val editMode: EditMode,
        val editErrors: List<EditError>,
    ) : State()
  }

  enum class EditError {
    NONE, EMPTY, GRATUITY_TOO_LOW, GRATUITY_TOO_HIGH
  }

  val state: LiveData<State> = _state.toLiveData()

  fun intent(viewIntent: ViewIntent) {
    // The reducer runs inside update, so the logged old and new states are the exact pair that was
    // applied.
    _state.update { current ->
      val new = reduce(current, viewIntent)

      Log.v3TippingPredefinedOptionsViewModel.d("State: $current -> $new Intent: $viewIntent")
      new
    }
  }

  class Factory(
      private val initialOptions: List<Int>,
      private val currency: Currency,
      private val maxPercentage: Int,
      private val initialEditMode: EditMode,
  ) : ViewModelProvider.Factory {
    /**
     * Uses the constructor without a manager, so the manager comes from the global context.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        V3TippingPredefinedOptionsViewModel(
            initialOptions,
            currency,
            initialEditMode,
            maxPercentage,
        ) as T
  }

  enum class EditMode {
    PERCENT, AMOUNT;

    companion object {
      /**
       * Ordinal 0 gives PERCENT and 1 gives AMOUNT; any other ordinal throws an index exception.
       */
      fun modeByOrdinal(ordinal: Int) = values()[ordinal]
    }
  }

  sealed class ViewIntent {
    object StartEdit : ViewIntent()
    class ChangeEditMode(val editMode: EditMode) : ViewIntent()
    class UpdateOptionValue(
        val type: KeyPadType,
        val index: Int,
        val value: Int?,
    ) : ViewIntent()

    object ConfirmEdit : ViewIntent()
    object CancelEdit : ViewIntent()
  }

  internal fun reduce(current: State, intent: ViewIntent): State = when (current) {
    is State.Updated -> reduce(current, intent)
    is State.EditPredefinedOptions -> reduce(current, intent)
  }

  private fun reduce(current: State.Updated, intent: ViewIntent): State = when (intent) {
    // Only StartEdit leaves Updated: the current options become both the baseline and the working
    // copy, with one NONE error per option.
    StartEdit -> State.EditPredefinedOptions(
        initialOptions = current.options,
        modifiedOptions = current.options,
        maxPercentage = current.maxPercentage,
        editMode = current.editMode,
        currency = current.currency,
        editErrors = List(current.options.size) { NONE }
    )
    else -> current
  }

  private fun reduce(current: State.EditPredefinedOptions, intent: ViewIntent): State = when (intent) {
    is ViewIntent.ChangeEditMode -> current.copy(
        editMode = intent.editMode,
    )
    is UpdateOptionValue -> {
      // Key presses edit the selected option, which holds at most three digits
      val newOptions = current.modifiedOptions.mapIndexed { index, value ->
        if (index == intent.index) {
          // Only the option at intent.index changes; every other entry is kept as it is.
          when {
            // A digit is appended while the result stays within three digits, e.g. 12 then 5 gives
            // 125, while a further digit on 125 is ignored.
            intent.type == KeyPadType.RAW && value.toStringOrBlank().length + 1 <= 3 -> (value.toStringOrBlank() + intent.value).toInt()
            intent.type == KeyPadType.RAW -> value
            // Drops the last digit, e.g. 15 becomes 1 and 5 becomes null, which marks the option
            // as empty.
            intent.type == KeyPadType.BACK -> value.toString().dropLast(1).toIntOrNull()
            // Appends two zeros only if they fit, e.g. 5 becomes 500, 12 stays 12, and an empty
            // option becomes 0.
            intent.type == KeyPadType.DOUBLE_ZERO && value.toStringOrBlank().length + 2 <= 3 -> (value.toStringOrBlank() + "00").toInt()
            intent.type == KeyPadType.DOUBLE_ZERO -> value
            else -> value
          }
        } else {
          value
        }
      }
      // Only the edited option is re-checked; the others keep their earlier errors.
      val newErrors = current.editErrors.mapIndexed { index, editError ->
        val target = newOptions[index]
        if (index == intent.index) {
          // Valid values run from 1 to maxPercentage, e.g. with a maximum of 30 the value 45 gives
          // GRATUITY_TOO_HIGH and 0 gives GRATUITY_TOO_LOW.
          when {
            target == null -> EMPTY
            target < 1 -> GRATUITY_TOO_LOW
            target > current.maxPercentage -> GRATUITY_TOO_HIGH
            else -> EditError.NONE
          }
        } else {
          editError
        }
      }
      current.copy(modifiedOptions = newOptions, editErrors = newErrors)
    }
    is ViewIntent.ConfirmEdit -> {
      // Cleared entries are removed, so the confirmed list can be shorter than the original one.
      val newOptions = current.modifiedOptions.filterNotNull()
      State.Updated(
          options = newOptions,
          currency = current.currency,
          editMode = current.editMode,
          maxPercentage = current.maxPercentage,
      )
    }
    // Returns to the options as they were when editing began and discards every key press.
    CancelEdit -> {
      State.Updated(
          options = current.initialOptions,
          currency = current.currency,
          editMode = current.editMode,
          maxPercentage = current.maxPercentage,
      )
    }
    else -> current
  }
}
