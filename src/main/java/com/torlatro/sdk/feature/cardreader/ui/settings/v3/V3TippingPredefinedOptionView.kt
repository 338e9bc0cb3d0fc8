/*
 * Lets the V3 settings screen bind the shared predefined tip option row with its own EditMode
 * type.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.util.AttributeSet
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditMode
import com.torlatro.sdk.feature.cardreader.ui.settings.TerminalTippingPredefinedOptionView
import java.util.Currency

/**
 * The terminal's predefined tip option row, bound with the V3 screen's [EditMode].
 */
internal class V3TippingPredefinedOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TerminalTippingPredefinedOptionView(context, attrs) {

    /**
     * Converts by constant name. Each V3 EditMode value needs a same-named
     * TerminalTippingPredefinedOptionsViewModel.EditMode value, or valueOf throws
     * IllegalArgumentException.
     */
    fun bind(optionIndex: Int, optionValue: Int, editMode: EditMode, currency: Currency) =
        bind(optionIndex, optionValue, TerminalTippingPredefinedOptionsViewModel.EditMode.valueOf(editMode.name), currency)
}
