/*
 * Backs a ListView of select options and decides how picks change each option's state. getView
 * draws the row for the current type and wires its click or check change back to select. select
 * changes the states in place, calls notifyDataSetChanged so the rows are redrawn, then reports
 * through one of the two callback objects. getSelectedItems reads those states, so it reflects
 * every pick made so far.
 */
package com.zalsavel.ui.components.selectcomponent

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.zalsavel.ui.components.selectcontrol.CheckboxComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent

/**
 * Rows for the options: plain texts (SINGLE), radio buttons (SINGLE_RADIOBUTTON) or checkboxes
 * (MULTI). Picking a row updates the options' states: a single pick selects only that option and
 * goes to [onSingleItemClicked]; a multi pick toggles the option and hands every selected option
 * to [onMultipleItemsSelected]. Disabled options take no picks.
 */
class SelectComponentAdapter(
    context: Context,
    private val options: List<SelectOption>,
    private val onSingleItemClicked: OnSingleItemClicked,
    private val type: SelectComponent.Type,
    private val onMultipleItemsSelected: OnSingleItemClicked
) : ArrayAdapter<SelectOption>(context, android.R.layout.simple_list_item_1, options) {

    /**
     * Keeps list order and is empty when nothing is SELECTED.
     */
    fun getSelectedItems(): List<SelectOption> = options.filter { it.state == SelectOptionState.SELECTED }

    fun select(position: Int) {
        val option = options[position]
        // Checked before anything changes, so a disabled option keeps its state and nothing is
        // reported.
        if (option.state == SelectOptionState.DISABLED) return
        if (type == SelectComponent.Type.MULTI) {
            // A toggle: SELECTED becomes DEFAULT, and any other enabled state becomes SELECTED.
            option.state = if (option.state == SelectOptionState.SELECTED) SelectOptionState.DEFAULT else SelectOptionState.SELECTED
            notifyDataSetChanged()
            onMultipleItemsSelected.onMultipleItemsSelected(getSelectedItems())
        } else {
            // Clears every earlier pick first, so at most one option stays SELECTED; tapping the
            // already selected option keeps it selected and reports it again.
            options.forEach { if (it.state == SelectOptionState.SELECTED) it.state = SelectOptionState.DEFAULT }
            option.state = SelectOptionState.SELECTED
            notifyDataSetChanged()
            onSingleItemClicked.onSingleItemClicked(option, position)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val option = options[position]
        val enabled = option.state != SelectOptionState.DISABLED
        if (type == SelectComponent.Type.SINGLE) {
            // simple_list_item_1 yields a TextView; isActivated marks the selected row, and a null
            // iconResId becomes 0, which means no icon.
            return (super.getView(position, convertView, parent) as TextView).apply {
                text = option.name
                isEnabled = enabled
                isActivated = option.state == SelectOptionState.SELECTED
                setCompoundDrawablesRelativeWithIntrinsicBounds(option.iconResId ?: 0, 0, 0, 0)
                setOnClickListener { select(position) }
            }
        }
        val row: SelectControlComponent =
            if (type == SelectComponent.Type.MULTI) CheckboxComponent(context) else RadiobuttonComponent(context)
        return row.apply {
            setHintText(option.name)
            isChecked = option.state == SelectOptionState.SELECTED
            isEnabled = enabled
            contentDescription = option.description
            // Added after isChecked is set, so drawing the current state does not call select; a
            // tap that unchecks a radio row still ends SELECTED after the redraw.
            addOnCheckChangeListener { _, _ -> select(position) }
        }
    }

    override fun getItemId(position: Int): Long = position.toLong()

    interface OnSingleItemClicked {
        fun onSingleItemClicked(option: SelectOption, position: Int)
        fun onMultipleItemsSelected(selectedOptions: List<SelectOption>)
    }
}
