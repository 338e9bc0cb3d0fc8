/*
 * Shows an OttoSelect's options in a dialog and passes the outcome to an OnDialogItemSelected
 * listener. newInstance stores the options, texts, type and listener straight into fields.
 * onViewCreated builds the adapter over them and hands everything to bindSelectOptionsDialog. The
 * fragment serves as both adapter callbacks: single and radio-button picks arrive in
 * onSingleItemClicked, while multi toggles wait until the CTA collects adapter.getSelectedItems().
 */
package com.zalsavel.ui.components.select

import android.os.Bundle
import android.view.View
import com.torlatro.internallibgenerator.R
import com.zalsavel.ui.AutoSizeDialogFragment
import com.zalsavel.ui.components.selectcomponent.SelectComponentAdapter
import com.zalsavel.ui.components.selectcomponent.bindSelectOptionsDialog

/**
 * The options of an OttoSelect in a dialog. A single pick is reported and closes the dialog;
 * multiple picks are reported together when the CTA is pressed.
 */
class OttoSelectOptionsDialogFragment : AutoSizeDialogFragment(), SelectComponentAdapter.OnSingleItemClicked {
    private var selectOptions: List<OttoSelectOption> = emptyList()
    private var title: String? = null
    private var multiCtaText: String? = null
    private var selectType = OttoSelectType.SINGLE
    private var navigationIconContentDescription: String? = null
    private var ctaContentDescription: String? = null
    private var listener: OnDialogItemSelected? = null
    /**
     * Created in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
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
        // The fragment is passed twice, as both the single and the multi callback, and the adapter
        // changes the states of the given option objects in place.
        adapter = SelectComponentAdapter(requireContext(), selectOptions, this, selectType.listType, this)
        bindSelectOptionsDialog(view, title, multiCtaText, selectType == OttoSelectType.MULTIPLE,
            navigationIconContentDescription, ctaContentDescription, adapter, ::dismiss) {
            // withClickEvent is true on both reporting paths of this dialog.
            listener?.onItemsSelected(adapter.getSelectedItems(), true)
            dismiss()
        }
    }

    override fun onSingleItemClicked(option: OttoSelectOption, position: Int) {
        listener?.onItemsSelected(listOf(option), true)
        dismiss()
    }

    /**
     * Multi toggles are collected only when the CTA is pressed, so each individual toggle report
     * is dropped.
     */
    override fun onMultipleItemsSelected(selectedOptions: List<OttoSelectOption>) = Unit

    interface OnDialogItemSelected {
        fun onItemsSelected(options: List<OttoSelectOption>, withClickEvent: Boolean)
    }

    companion object {
        /**
         * The values live only in this instance, not in the fragment arguments.
         */
        fun newInstance(
            selectOptions: List<OttoSelectOption>,
            selectOptionsDialogTitle: String?,
            multiCtaText: String?,
            selectType: OttoSelectType,
            navigationIconContentDescription: String?,
            ctaContentDescription: String?,
            listener: OnDialogItemSelected
        ) = OttoSelectOptionsDialogFragment().also {
            it.selectOptions = selectOptions
            it.title = selectOptionsDialogTitle
            it.multiCtaText = multiCtaText
            it.selectType = selectType
            it.navigationIconContentDescription = navigationIconContentDescription
            it.ctaContentDescription = ctaContentDescription
            it.listener = listener
        }
    }
}
