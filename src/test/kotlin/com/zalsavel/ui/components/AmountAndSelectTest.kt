/*
 * Drives the currency formatter, the total-amount view, both select components and the date picker
 * under Robolectric, checking what each shows and what its listeners receive. The select and
 * picker tests need a real AppCompatActivity because their dialogs are fragments in its
 * supportFragmentManager. After each click or show the main looper is idled so fragment
 * transactions and dismissals run before the assertions. Listeners record into local lists, so the
 * assertions also check how often each callback fired.
 */
package com.zalsavel.ui.components

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.datepicker.MaterialDatePicker
import com.torlatro.internallibgenerator.R
import com.zalsavel.ui.components.datepicker.OttoDatePickerBuilder
import com.zalsavel.ui.components.datepicker.OttoDatePickerComponent
import com.zalsavel.ui.components.select.OttoSelect
import com.zalsavel.ui.components.select.OttoSelectOption
import com.zalsavel.ui.components.select.OttoSelectOptionList
import com.zalsavel.ui.components.select.OttoSelectOptionState
import com.zalsavel.ui.components.select.OttoSelectOptionsDialogFragment
import com.zalsavel.ui.components.selectcomponent.SelectComponent
import com.zalsavel.ui.components.selectcomponent.SelectComponentDialogFragment
import com.zalsavel.ui.components.selectcomponent.SelectOption
import com.zalsavel.ui.components.selectcomponent.SelectOptionList
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.CurrencyFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AmountAndSelectTest {
    /**
     * Wraps the application in the Material Components light theme so the components can resolve
     * the Material attributes their layouts use.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)

    @Test
    fun `amounts in cents are formatted as the locale writes them and shown with the symbol on its side`() {
        val euro = CurrencyFormatter.Builder().currency(Currency.getInstance("EUR")).locale(Locale.GERMANY)
        // Amounts are in cents, so 123450 is 1234.50, grouped and decimal-marked the German way
        // with the symbol after. The locale's formatter may put a non-breaking space before the
        // symbol, so it is turned into a plain one.
        assertEquals("1.234,50 €", euro.build().format(123450L).toString().replace('\u00A0', ' '))
        // With coins dropped, 123499 (1234.99) reads 1.234: the cents are cut off, not rounded up
        // to 1.235.
        assertEquals("1.234", euro.dropCoins().build().formatAsOttoAmount(123499L).value)
        val dollars = CurrencyFormatter.Builder().currency(Currency.getInstance("USD")).locale(Locale.US).build().formatAsOttoAmount(599)
        assertEquals("$5.99", dollars.toString())

        val total = OttoTotalAmountComponent(context)
        total.setOttoAmount(euro.build().formatAsOttoAmount(500))
        // The first two child TextViews follow the currency's symbol side: for euros in Germany
        // the number comes first, then the symbol.
        assertEquals(listOf("5", "€"), (0..1).map { (total.getChildAt(it) as android.widget.TextView).text.toString() })
        // Assigning the property lays the children out again, so US dollars put the symbol before
        // the number.
        total.ottoAmount = dollars
        assertEquals(listOf("$", "5.99"), (0..1).map { (total.getChildAt(it) as android.widget.TextView).text.toString() })
    }

    @Test
    fun `a select shows its preselected option and the option picked in its dialog`() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val select = OttoSelect(ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light),
            Robolectric.buildAttributeSet().addAttribute(R.attr.sc_label, "Country").build())
        activity.setContentView(select)
        val options = listOf("Spain", "France").map { OttoSelectOption(it, null, null) }
        // Marking the option selected before the list is set is how the select starts with Spain
        // already in its field.
        options[0].state = OttoSelectOptionState.SELECTED
        select.setSelectOptionList(OttoSelectOptionList(options))
        assertEquals("Spain", select.selectTextField.text)
        val picked = mutableListOf<String>()
        select.setOnSingleItemClickedListener(object : OttoSelect.OnSingleItemClicked {
            override fun singleItemClicked(option: OttoSelectOption) { picked += option.name }
        })

        // Clicking the field's edit text opens the options dialog. Showing a dialog fragment
        // commits asynchronously, hence the looper idle before it is looked up by tag.
        select.selectTextField.editTextView.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.findFragmentByTag("OttoSelectOptionsDialogFragment") as OttoSelectOptionsDialogFragment
        // Picking index 1 in a single select fires the listener once, writes France into the field
        // and closes the dialog.
        dialog.adapter.select(1)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("France"), picked)
        assertEquals("France" to listOf(options[1]), select.selectTextField.text to select.getSelectedOptions())
        assertTrue(dialog.isRemoving || !dialog.isAdded)

        // A single select rejects a list with more than one option already SELECTED.
        options.forEach { it.state = OttoSelectOptionState.SELECTED }
        assertThrows(IllegalArgumentException::class.java) { select.setSelectOptionList(OttoSelectOptionList(options)) }
    }

    @Test
    fun `the older select takes several options through its dialog's CTA`() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val select = SelectComponent(ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light),
            Robolectric.buildAttributeSet().addAttribute(R.attr.sc_type, "multi").build())
        val options = listOf("Cash", "Card", "QR").map { SelectOption(it, null, null) }
        select.selectOptionList = SelectOptionList(options)
        val picked = mutableListOf<List<String>>()
        select.setOnMultipleItemsSelectedListener(object : SelectComponent.OnMultipleItemsSelected {
            override fun multipleItemsSelected(selectedOptions: List<SelectOption>) { picked += selectedOptions.map { it.name } }
        })
        val dialog = select.selectComponentDialog!!.apply { show(activity.supportFragmentManager, "d") }
        ShadowLooper.idleMainLooper()
        dialog.adapter.select(0)
        dialog.adapter.select(2)
        dialog.requireView().findViewById<android.view.View>(R.id.select_dialog_cta).performClick()
        // The CTA reports once, with the picked options in list order, and the component keeps
        // that same selection.
        assertEquals(listOf(listOf("Cash", "QR")), picked)
        assertEquals(listOf("Cash", "QR"), select.getSelectedOptions().map { it.name })
    }

    @Test
    fun `a select's dialog recreated with its activity closes, as its options and listeners are gone`() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val themed = ContextThemeWrapper(controller.get(), R.style.Theme_MaterialComponents_Light)
        val select = OttoSelect(themed, Robolectric.buildAttributeSet().addAttribute(R.attr.sc_label, "Country").build())
        select.setSelectOptionList(OttoSelectOptionList(listOf("Spain", "France").map { OttoSelectOption(it, null, null) }))
        val older = SelectComponent(themed, Robolectric.buildAttributeSet().build())
        older.selectOptionList = SelectOptionList(listOf("Cash", "Card").map { SelectOption(it, null, null) })
        controller.get().setContentView(android.widget.LinearLayout(themed).apply { addView(select); addView(older) })

        select.selectTextField.editTextView.performClick()
        // The older select opens its dialog on an ACTION_DOWN touch of its button text view, not
        // on a click. The event has zero times, position and meta state.
        older.findViewById<android.view.View>(R.id.select_button_textview)
            .dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        ShadowLooper.idleMainLooper()
        val dialogs = { controller.get().supportFragmentManager.fragments.map { it::class } }
        assertEquals(listOf(OttoSelectOptionsDialogFragment::class, SelectComponentDialogFragment::class), dialogs())

        // By default the fragment manager restores both dialog fragments after recreation. The
        // test expects none to be left, since the recreated dialogs have no options or listeners.
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Any>(), dialogs())
    }

    @Test
    fun `a date picker opens on the typed date and writes back the picked one`() {
        val component = OttoDatePickerComponent(context)
        // Parsing in UTC gives midnight-UTC milliseconds, the form MaterialDatePicker uses for its
        // selection.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        component.setDueDateText("2026-03-01")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(R.style.Theme_MaterialComponents_Light) }.setup().get()
        val picked = mutableListOf<Long>()
        val picker = OttoDatePickerBuilder().setDatePickerComponent(component).setDateFormat(format)
            .setSingleDatePickerListener(object : OttoDatePickerBuilder.SingleDatePickerListener {
                override fun onSingleDatePicked(datePickerComponent: OttoDatePickerComponent, epochTimeStamp: Long) { picked += epochTimeStamp }
            }).build(context) as MaterialDatePicker<Long>
        picker.show(activity.supportFragmentManager, "picker")
        ShadowLooper.idleMainLooper()
        // The picker opens with the component's typed text parsed into its selection, and
        // confirming passes that same timestamp to the listener.
        assertEquals(format.parse("2026-03-01")!!.time, picker.selection)
        picker.requireView().findViewById<android.view.View>(com.google.android.material.R.id.confirm_button).performClick()
        assertEquals(listOf(format.parse("2026-03-01")!!.time), picked)
    }
}
