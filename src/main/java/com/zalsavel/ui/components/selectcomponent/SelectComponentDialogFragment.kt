/*
 * Shows a SelectComponent's options in a dialog and reports picks to two listeners: one for single
 * picks and one for the CTA-confirmed multi selection. newInstance writes the options, resource
 * ids, texts and listeners straight into fields. onViewCreated wraps the options in a
 * SelectComponentAdapter and passes the resolved texts to bindSelectOptionsDialog, which
 * OttoSelect's dialog also uses. Either path dismisses the dialog after reporting.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.torlatro.internallibgenerator.R
import com.zalsavel.ui.AutoSizeDialogFragment
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

/**
 * The options of a SelectComponent in a dialog. A single pick is reported and closes the dialog;
 * multiple picks are reported together when the CTA is pressed.
 */
class SelectComponentDialogFragment : AutoSizeDialogFragment(), SelectComponentAdapter.OnSingleItemClicked {
    private var options: SelectOptionList = SelectOptionList(emptyList())
    private var titleResId: Int? = null
    private var ctaTitleResId: Int? = null
    private var type = SelectComponent.Type.SINGLE
    private var navigationContentDescription: String? = null
    private var ctaContentDescription: String? = null
    private var onSingle: OnDialogSingleItemClicked? = null
    private var onMultiple: OnDialogMultipleItemsSelected? = null
    /**
     * Set in onViewCreated; reading it before then throws.
     */
    lateinit var adapter: SelectComponentAdapter
        private set

    override fun getMergeLayoutRes() = R.layout.dialog_select_options

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options and listeners are not kept when the dialog is recreated, so a restored one closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = SelectComponentAdapter(requireContext(), options.selectOptions, this, type, this)
        // A null or 0 resource id gives a null text instead of a getString call, since 0 is never
        // a valid resource id.
        bindSelectOptionsDialog(view, titleResId?.takeIf { it != 0 }?.let(::getString),
            ctaTitleResId?.takeIf { it != 0 }?.let(::getString), type == SelectComponent.Type.MULTI,
            navigationContentDescription, ctaContentDescription, adapter, ::dismiss) {
            // Reached only from the CTA, which is shown only when the type is MULTI.
            onMultiple?.dialogMultipleItemsSelected(adapter.getSelectedItems())
            dismiss()
        }
    }

    /**
     * Covers both SINGLE and SINGLE_RADIOBUTTON, since the adapter treats every non-MULTI type as
     * a single pick.
     */
    override fun onSingleItemClicked(option: SelectOption, position: Int) {
        onSingle?.dialogSingleItemClicked(option, position)
        dismiss()
    }

    /**
     * Per-toggle reports are ignored; the multi result is read once from the adapter when the CTA
     * is pressed.
     */
    override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) = Unit

    interface OnDialogSingleItemClicked {
        fun dialogSingleItemClicked(option: SelectOption, position: Int)
    }

    interface OnDialogMultipleItemsSelected {
        fun dialogMultipleItemsSelected(selectedOptions: List<SelectOption>)
    }

    companion object {
        /**
         * The resource ids are stored unresolved and become strings only in onViewCreated, once
         * the fragment is attached and getString can resolve them.
         */
        fun newInstance(
            selectOptions: SelectOptionList,
            titleResId: Int?,
            multiCtaTitleResId: Int?,
            type: SelectComponent.Type,
            navigationIconContentDescription: String?,
            ctaContentDescription: String?,
            onSingle: OnDialogSingleItemClicked,
            onMultiple: OnDialogMultipleItemsSelected
        ) = SelectComponentDialogFragment().also {
            it.options = selectOptions
            it.type = type
            it.navigationContentDescription = navigationIconContentDescription
            it.ctaContentDescription = ctaContentDescription
            it.onSingle = onSingle
            it.onMultiple = onMultiple
            it.titleResId = titleResId
            it.ctaTitleResId = multiCtaTitleResId
        }
    }
}

/** Fills dialog_select_options: the title with its close button, the option list and, for multiple picks, the CTA. */
internal fun bindSelectOptionsDialog(
    view: View,
    title: String?,
    ctaText: String?,
    multiple: Boolean,
    navigationContentDescription: String?,
    ctaContentDescription: String?,
    adapter: SelectComponentAdapter,
    onClose: () -> Unit,
    onCta: () -> Unit
) {
    // A null title leaves the title empty.
    view.findViewById<TextView>(R.id.select_dialog_title).text = title
    view.findViewById<View>(R.id.select_dialog_close).apply {
        contentDescription = navigationContentDescription
        setOnClickListener { onClose() }
    }
    // Setting the adapter makes the ListView call getView to build the rows.
    view.findViewById<ListView>(R.id.select_dialog_list).adapter = adapter
    view.findViewById<Button>(R.id.select_dialog_cta).apply {
        text = ctaText
        contentDescription = ctaContentDescription
        // Only the multi case shows the CTA; its click runs onCta, which each dialog uses to
        // report and dismiss.
        setVisibilityVisibleOrGone(multiple)
        setOnClickListener { onCta() }
    }
}
