/*
 * Shows a payment screen where the card holder picks an account type, a number of installments, or
 * both, from the options carried by a SelectInstallment state. onSelectInstallment counts the
 * distinct card types and installment counts to choose one of three list builders, then hands the
 * items to the nested Adapter, whose own two-column grid gives each item a full or half row. The
 * list and totalAmount fields are bound in onViewCreated and must be set before a state is
 * delivered. Taps on an option or the back button go back to the view model as view intents.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue

class InstallmentsFragment : PaymentFragment() {

    /**
     * Both are lateinit, so reading them before onViewCreated has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var list: RecyclerView
    private lateinit var totalAmount: OttoTotalAmountComponent

    /**
     * Builds a header plus one full-width debit button and one full-width credit button, with no
     * per-installment rows; used when only the card type varies.
     */
    private fun onSelectAccount(options: List<InstallmentOption>): List<Adapter.Item> {
        val items = ArrayList<Adapter.Item>()
        items.add(
            Adapter.Item.SectionHeader(
                text = getString(R.string.one_installment),
            )
        )

        // first takes the first debit option only and throws NoSuchElementException when there is
        // none; the credit lookup below has the same rule.
        options.first { it.cardType == CardType.Debit }.also {
            items.add(
                Adapter.Item.FullSizeButton(
                    option = it,
                    text = getString(R.string.account_type_selection_debit),
                )
            )
        }

        options.first { it.cardType == CardType.Credit }.also {
            items.add(
                Adapter.Item.FullSizeButton(
                    option = it,
                    text = getString(R.string.account_type_selection_credit),
                )
            )
        }

        return items
    }

    /**
     * Builds the single-payment section (debit and credit buttons) followed by an installments
     * section with one half-width button for every option with more than one installment, whatever
     * its card type.
     */
    private fun onSelectAccountAndInstallments(
        info: TransactionInfo,
        options: List<InstallmentOption>
    ): List<Adapter.Item> {
        val items = ArrayList<Adapter.Item>()
        items.add(
            Adapter.Item.SectionHeader(
                text = getString(R.string.one_installment),
            )
        )


        // Needs both a debit and a credit option with exactly one installment; if either is
        // absent, first throws.
        options.first { it.cardType == CardType.Debit && it.installments == 1 }.also {
            items.add(
                Adapter.Item.FullSizeButton(
                    option = it,
                    text = getString(R.string.account_type_selection_debit),
                )
            )
        }

        options.first { it.cardType == CardType.Credit && it.installments == 1 }.also {
            items.add(
                Adapter.Item.FullSizeButton(
                    option = it,
                    text = getString(R.string.account_type_selection_credit),
                )
            )
        }

        items.add(
            Adapter.Item.SectionHeader(
                text = getString(R.string.installments_title),
            )
        )


        // Example: with installments 3 and amount() 300, fullText is "3 x " followed by
        // formatCurrency of 300 / 3, that is 100.
        items.addAll(
            options
                .filter { it.installments > 1 }
                .map {
                    val fullText = "${it.installments} x ${
                        formatCurrency(
                            info.currency, info.amount() / it.installments
                        )
                    }"
                    Adapter.Item.HalfSizeButton(
                        option = it,
                        text = SpannableStringBuilder(
                            HtmlCompat.fromHtml(fullText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        ).apply {
                            // The prefix length marks where the amount starts, e.g. "12 x " gives
                            // 5, so only the per-installment amount is coloured. These indexes are
                            // taken from fullText, so they match the parsed text only while HTML
                            // parsing leaves its length unchanged.
                            val start = "${it.installments} x ".length
                            // INCLUSIVE_EXCLUSIVE makes text inserted at the start take the colour
                            // and text appended at the end not take it.
                            setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        requireContext(),
                                        R.color.textAction
                                    )
                                ),
                                start,
                                fullText.length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        },
                        textType = TextView.BufferType.SPANNABLE
                    )
                }
        )

        return items
    }

    /**
     * Used when every option has the same card type: one full-width single-payment button with no
     * header above it, then the installment grid. It throws if no option has exactly one
     * installment.
     */
    private fun onSelectInstallments(
        info: TransactionInfo,
        options: List<InstallmentOption>
    ): List<Adapter.Item> {
        val items = ArrayList<Adapter.Item>()
        options.first { it.installments == 1 }.also {
            items.add(
                Adapter.Item.FullSizeButton(
                    option = it,
                    text = getString(R.string.one_installment),
                )
            )
        }

        items.add(
            Adapter.Item.SectionHeader(
                text = getString(R.string.installments_title),
            )
        )

        items.addAll(
            options
                .filter { it.installments > 1 }
                .map {
                    val fullText = "${it.installments} x ${
                        formatCurrency(
                            info.currency, info.amount() / it.installments
                        )
                    }"
                    Adapter.Item.HalfSizeButton(
                        option = it,
                        text = SpannableStringBuilder(
                            HtmlCompat.fromHtml(fullText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        ).apply {
                            val start = "${it.installments} x ".length
                            setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        requireContext(),
                                        R.color.textAction
                                    )
                                ),
                                start,
                                fullText.length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        },
                        textType = TextView.BufferType.SPANNABLE,
                    )
                }
        )

        return items
    }

    /**
     * The minimum size is min truncated to whole sp, and the maximum is target clamped into
     * min+1..max. Example: min 12.5, max 20, target 30 gives 12..20 in 1 sp steps. If max.toInt()
     * is below min+1, coerceIn throws IllegalArgumentException.
     */
    private fun TextView.setAutoSizeText(min: Float, max: Float, target: Float) {
        val minLines = min.toInt()
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            this,
            minLines,
            target.toInt().coerceIn(minLines + 1, max.toInt()),
            1,
            TypedValue.COMPLEX_UNIT_SP
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until the first state fills the list; after one second the
        // fragment framework starts it anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.payment_fragment_installments, container, false)

    override fun onSelectInstallment(state: PaymentViewModel.State.SelectInstallment) {
        // Example: options (Debit,1), (Credit,1), (Credit,3) give two card types and two
        // installment counts, so the combined builder is chosen.
        val selectCardType = state.options.map { it.cardType }.distinct().size > 1
        val selectInstallment = state.options.map { it.installments }.distinct().size > 1

        // The else case covers one card type with one installment count, and also an empty option
        // list, since a distinct size of 0 is not greater than 1; both end in AssertionError.
        val items = when {
            selectCardType && selectInstallment -> onSelectAccountAndInstallments(
                state.info,
                state.options
            )
            !selectCardType && selectInstallment -> onSelectInstallments(state.info, state.options)
            selectCardType && !selectInstallment -> onSelectAccount(state.options)
            else -> throw AssertionError("Not supported state")
        }

        totalAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount()))

        // A new adapter is built for each state, and its callback forwards the tapped option as a
        // SelectInstallment intent.
        val adapter = Adapter(requireContext(), items) {
            viewIntent(PaymentViewModel.ViewIntent.SelectInstallment(it))
        }

        // The layout manager comes from the adapter because its span lookup reads that adapter's
        // items.
        list.layoutManager = adapter.layoutManager
        list.adapter = adapter
        startPostponedEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        list = view.findViewById(R.id.listInstallmentsOptions)
        totalAmount = view.findViewById(R.id.totalAmount)
        val block = view.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        // The header stays visible only while the remaining collapse distance is at least 1.25
        // times the back button's height.
        val headerThreshold = 1.25f

        val value = TypedValue()
        // resolveRefs is true and the value is later read with value.float, so this resource must
        // resolve to a float despite living under integer.
        requireContext().resources.getValue(R.integer.guide_line_outer_area_bottom, value, true)

        // Posting defers the work until after layout; view.height is still 0 before that.
        view.post {
            // Size the collapsing toolbar as a fraction of the laid-out view height
            with(block.layoutParams) {
                height = (view.height * value.float).toInt()
            }

            // Assigning the params back is what makes the view pick up the new height.
            block.layoutParams = block.layoutParams
            block.requestLayout()
        }

        val header = view.findViewById<TextView>(R.id.totalHeader)
        val appbar = view.findViewById<AppBarLayout>(R.id.appBarLayout)
        val back = view.findViewById<View>(R.id.backButton)

        // verticalOffset runs from 0 when fully expanded to -totalScrollRange when collapsed.
        // Example: range 300, offset -200 leaves 100; a 48 px back button needs 60, so the header
        // shows. INVISIBLE keeps the header's space in the layout.
        appbar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            val leftSpaceInOffset = appbar.totalScrollRange - verticalOffset.toFloat().absoluteValue
            val expanded = leftSpaceInOffset >= back.height * headerThreshold
            header.visibility = if (expanded) View.VISIBLE else View.INVISIBLE
        })

        // Cancelling is left to the view model through an intent rather than handled in this
        // fragment.
        back.setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }
    }

    /**
     * Renders a fixed item list in which each item's viewType chooses both its layout and its
     * width in the grid.
     */
    class Adapter(
        val context: Context,
        val items: List<Item>,
        val onSelect: (InstallmentOption) -> Unit
    ) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        /**
         * Two columns: full-size buttons and headers take both spans and half-size buttons one, so
         * installment buttons sit two per row.
         */
        val layoutManager: RecyclerView.LayoutManager = GridLayoutManager(context, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = when (val type = items[position].viewType) {
                    FULL_SIZE_BUTTON_VIEW_TYPE -> 2
                    HALF_SIZE_BUTTON_VIEW_TYPE -> 1
                    SECTION_HEADER_VIEW_TYPE -> 2
                    else -> throw AssertionError("Unknown viewType $type")
                }
            }
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = items[position].viewType

        /**
         * Full and half buttons share one layout and differ only in span. With a null root, the
         * layout's own layout_ attributes are not applied, and the grid supplies the item's
         * params.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ) = ViewHolder(
            View.inflate(
                context, when (viewType) {
                    FULL_SIZE_BUTTON_VIEW_TYPE -> R.layout.payment_item_installment_option
                    HALF_SIZE_BUTTON_VIEW_TYPE -> R.layout.payment_item_installment_option
                    SECTION_HEADER_VIEW_TYPE -> R.layout.payment_item_installment_header
                    else -> throw AssertionError("Unknown viewType $viewType")
                }, null
            )
        )

        /**
         * The click listener is replaced on every bind, so a recycled view always reports the
         * option it currently shows.
         */
        fun onButton(
            content: TextView,
            text: CharSequence,
            textType: TextView.BufferType,
            option: InstallmentOption
        ) {
            with(content) {
                setOnClickListener { onSelect(option) }
                setText(text, textType)
            }
        }

        fun onHeader(
            content: TextView,
            text: CharSequence,
            textType: TextView.BufferType
        ) {
            content.setText(text, textType)
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            // The when covers every subclass of the sealed Item, so adding a subclass requires a
            // branch here as well as in the span and layout lookups.
            when (val item = items[position]) {
                is Item.FullSizeButton -> onButton(
                    holder.content,
                    item.text,
                    item.textType,
                    item.option
                )
                is Item.HalfSizeButton -> onButton(
                    holder.content,
                    item.text,
                    item.textType,
                    item.option
                )
                is Item.SectionHeader -> onHeader(
                    holder.content,
                    item.text,
                    item.textType
                )
            }
        }

        /**
         * Both item layouts must contain a TextView with id content; otherwise findViewById
         * returns null and the first use fails.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val content = view.findViewById<TextView>(R.id.content)
        }

        /**
         * Each subtype fixes its viewType through the constructor. textType defaults to NORMAL,
         * and the installment labels pass SPANNABLE so their colour span survives setText.
         */
        sealed class Item(val viewType: Int) {
            class FullSizeButton(
                val option: InstallmentOption,
                val text: CharSequence,
                val textType: TextView.BufferType = TextView.BufferType.NORMAL
            ) :
                Item(FULL_SIZE_BUTTON_VIEW_TYPE)

            class HalfSizeButton(
                val option: InstallmentOption,
                val text: CharSequence,
                val textType: TextView.BufferType = TextView.BufferType.NORMAL
            ) :
                Item(HALF_SIZE_BUTTON_VIEW_TYPE)

            class SectionHeader(
                val text: CharSequence,
                val textType: TextView.BufferType = TextView.BufferType.NORMAL,
            ) :
                Item(SECTION_HEADER_VIEW_TYPE)
        }
    }

    /**
     * Because the companion implements () -> InstallmentsFragment, the class name itself can be
     * passed wherever a fragment producer is expected.
     */
    companion object Factory : () -> InstallmentsFragment {
        override fun invoke() = InstallmentsFragment()
    }
}

/**
 * These ids are shared by Item, the span lookup and onCreateViewHolder, and each must be distinct
 * for the when branches to tell the item types apart.
 */
private const val FULL_SIZE_BUTTON_VIEW_TYPE = 0
private const val HALF_SIZE_BUTTON_VIEW_TYPE = 1
private const val SECTION_HEADER_VIEW_TYPE = 2
