package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.EditMode
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.Currency
import java.util.Locale

/**
 * View for displaying a predefined tip option which contains the option index number and the
 * corresponding value. Which is displayed either in percent or currency, depending on [EditMode].
 */
internal open class TerminalTippingPredefinedOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : LinearLayout(context, attrs, defStyle) {

    /**
     * This must stay above the findViewById properties, because initializers run in declaration
     * order and the views exist only after inflation.
     */
    init {
        View.inflate(context, R.layout.layout_item_tipping_predefined_option, this)
    }

    private val index = findViewById<TextView>(R.id.item_predefined_option_index)

    private val value = findViewById<TextView>(R.id.item_predefined_option_value)

    /**
     * Updates the view with the provided parameters.
     *
     * @param optionIndex The number of this option.
     * @param optionValue The value of this option.
     * @param editMode Describes in which modes the option should be displayed; currency or percent.
     * @param currency The current currency of the merchant.
     */
    fun bind(optionIndex: Int, optionValue: Int, editMode: EditMode, currency: Currency) {
        // The index is shown exactly as passed; callers give a 1-based number.
        index.text = context.getString(
            R.string.touch_settings_tipping_predefined_option_index,
            optionIndex
        )
        value.text = if (editMode == EditMode.PERCENT) {
            context.getString(R.string.percentage, optionValue)
        } else {
            CurrencyFormatter.Builder()
                .currency(currency)
                .locale(Locale.getDefault())
                .build()
                .format(optionValue)
                .toString()
        }
    }
}
