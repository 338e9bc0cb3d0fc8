package com.zalsavel.ui.components.datepicker

import android.content.Context
import android.text.Editable
import androidx.core.util.Pair
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.zalsavel.ui.extentions.isScreenReaderOn
import com.torlatro.internallibgenerator.R
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Creates a date picker via Builder Pattern
 * The date format is used for both SINGLE and RANGE values
 */
class OttoDatePickerBuilder {
    /**
     * Return specific date time format to get desired format date for both single and range build,
     * a UTC "yyyy-MM-dd" format if none is set
     */
    var dateFormat: DateFormat? = null
        get() = field ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
            // When no format is set, each read of dateFormat creates a new instance. UTC matches
            // the picker's selections, which are UTC-midnight milliseconds, so the formatted day
            // is not shifted by the device zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }
    private var calendarConstraints: CalendarConstraints? = null
    /**
     * 0 means unset; a zero bound never creates constraints.
     */
    private var minDate: Long = 0L
    private var maxDate: Long = 0L
    /**
     * setDatePickerComponent must be called before build, or this access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var datePickerComponent: OttoDatePickerComponent
    var singleDatePickerListener: SingleDatePickerListener? = null
    var rangeDatePickerListener: RangeDatePickerListener? = null

    interface SingleDatePickerListener {
        fun onSingleDatePicked(datePickerComponent: OttoDatePickerComponent, epochTimeStamp: Long)
    }

    interface RangeDatePickerListener {
        fun onRangeDatePicked(
            datePickerComponent: OttoDatePickerComponent,
            startEpochTimeStamp: Long,
            endEpochTimeStamp: Long
        )
    }

    fun setDatePickerComponent(datePickerComponent: OttoDatePickerComponent): OttoDatePickerBuilder {
        this.datePickerComponent = datePickerComponent
        return this
    }

    /**
     * Set the listener invoked with the selected epoch time when the positive button of the date picker is clicked
     */
    fun setSingleDatePickerListener(singleDatePickerListener: SingleDatePickerListener): OttoDatePickerBuilder {
        this.singleDatePickerListener = singleDatePickerListener
        return this
    }

    /**
     * Set the listener invoked with the selected start and end epoch times when the positive button of the
     * date picker is clicked
     */
    fun setRangeDatePickerListener(rangeDatePickerListener: RangeDatePickerListener): OttoDatePickerBuilder {
        this.rangeDatePickerListener = rangeDatePickerListener
        return this
    }

    /**
     * Set the default date format for output
     */
    fun setDateFormat(dateFormat: DateFormat): OttoDatePickerBuilder {
        this.dateFormat = dateFormat
        return this
    }

    /**
     * Set the calendar constraints
     */
    fun setCalendarConstraints(calendarConstraints: CalendarConstraints): OttoDatePickerBuilder {
        this.calendarConstraints = calendarConstraints
        return this
    }

    /**
     * Set the calendar to only have date's range from min to max date selectable
     */
    fun setMinMaxDate(minDate: Long, maxDate: Long): OttoDatePickerBuilder {
        this.minDate = minDate
        this.maxDate = maxDate
        // If min & max are both set (non-zero) and min <= max -> Create a date range constraint
        if (minDate != 0L && maxDate != 0L && minDate <= maxDate) {
            calendarConstraints =
                CalendarConstraints.Builder()
                    .setStart(minDate)
                    .setEnd(maxDate)
                    .setValidator(RangeValidator(minDate, maxDate))
                    .build()
        }
        return this
    }

    /**
     * With no constraints every selection passes, including null. A Pair passes only when both
     * ends are valid, and both ends are cast to Long.
     */
    private fun <T> validSelectDate(
        selection: T?,
        calendarConstraints: CalendarConstraints?
    ): Boolean {
        return if (calendarConstraints != null) {
            when {
                selection == null -> false
                selection is Long -> calendarConstraints.dateValidator.isValid(selection)
                selection is Pair<*, *> ->
                    calendarConstraints.dateValidator.isValid(selection.first as Long) &&
                        calendarConstraints.dateValidator.isValid(selection.second as Long)
                else -> false
            }
        } else {
            true
        }
    }

    fun build(context: Context): MaterialDatePicker<*> {
        var datePicker: MaterialDatePicker<*>? = null
        val datePickerType = datePickerComponent.datePickerType
        val theme =
            when {
                // The theme follows the screen reader state at build time, not when the picker is
                // shown.
                context.isScreenReaderOn() -> R.style.DatePickerComponent_Theme_ScreenVoiceOn
                else -> R.style.DatePickerComponent_Theme
            }
        datePicker =
            when (datePickerType) {
                OttoDatePickerType.SINGLE ->
                    MaterialDatePicker.Builder.datePicker()
                        .setTheme(theme)
                        .apply {
                            val selection = getSingleSelectDate()
                            // A typed date rejected by the validator is not preselected, but the
                            // picker still opens.
                            if (validSelectDate(selection, calendarConstraints)) {
                                setSelection(selection)
                            }
                            calendarConstraints?.let { setCalendarConstraints(it) }
                        }
                        .build()
                OttoDatePickerType.RANGE ->
                    MaterialDatePicker.Builder.dateRangePicker()
                        .setTheme(theme)
                        .apply {
                            val selection = getRangeSelectDate()
                            if (validSelectDate(selection, calendarConstraints)) {
                                setSelection(selection)
                            }
                            calendarConstraints?.let { setCalendarConstraints(it) }
                        }
                        .build()
            }

        // The casts rely on SINGLE selections being Long and RANGE selections being a Pair of
        // Longs.
        datePicker.addOnPositiveButtonClickListener { selection: Any? ->
            when (datePickerType) {
                OttoDatePickerType.SINGLE -> {
                    // The listener properties are read when the button is clicked, so a listener
                    // set after build is still used.
                    onSinglePositiveButtonClicked(
                        datePickerComponent,
                        selection as Long,
                        singleDatePickerListener
                    )
                }
                OttoDatePickerType.RANGE -> {
                    onRangePositiveButtonClicked(
                        datePickerComponent,
                        (selection as Pair<*, *>).first as Long,
                        selection.second as Long,
                        rangeDatePickerListener
                    )
                }
            }
        }
        return datePicker
    }

    /**
     * Handle positive button click action of date picker
     */
    private fun onSinglePositiveButtonClicked(
        datePickerComponent: OttoDatePickerComponent,
        date: Long,
        singleDatePickerListener: SingleDatePickerListener?
    ) {
        // Get format long to string in to date picker edit text
        val formattedDueDate =
            dateFormat?.format(
                Date(date)
            )
        // The text is updated before the listener runs, so the listener sees the new text.
        datePickerComponent.setDueDateText(formattedDueDate)
        singleDatePickerListener?.onSingleDatePicked(datePickerComponent, date)
    }

    private fun onRangePositiveButtonClicked(
        datePickerComponent: OttoDatePickerComponent,
        startDateTimeStamp: Long,
        endDateTimeStamp: Long,
        rangeDatePickerListener: RangeDatePickerListener?
    ) {
        val formattedDueDate =
            dateFormat?.format(
                Date(startDateTimeStamp)
            )
        val formattedDeliveryDate =
            dateFormat?.format(
                Date(endDateTimeStamp)
            )
        datePickerComponent.setDueDateText(formattedDueDate)
        datePickerComponent.setDeliverDateText(formattedDeliveryDate)
        rangeDatePickerListener?.onRangeDatePicked(datePickerComponent, startDateTimeStamp, endDateTimeStamp)
    }

    // Date picker SINGLE type - The preselected date is the due date text, if any
    private fun getSingleSelectDate(): Long? {
        return getDueDateFromText()
    }

    // Date picker RANGE type - The preselected range is the due and delivery date texts, if both are set
    private fun getRangeSelectDate(): Pair<Long, Long>? {
        val dueLong = getDueDateFromText()
        val deliveryLong = getDeliveryDateFromText()
        // If either date is missing or unparsable, no range is preselected.
        return if (dueLong != null && deliveryLong != null) {
            Pair(dueLong, deliveryLong)
        } else {
            null
        }
    }

    private fun getDueDateFromText(): Long? {
        return getDateStringFromText(
            datePickerComponent.dueDateTextEditable
        )
    }

    private fun getDeliveryDateFromText(): Long? {
        return getDateStringFromText(
            datePickerComponent.deliverDateTextEditable
        )
    }

    /**
     * Null or empty text, and text that fails to parse, all give null because ParseException is
     * swallowed. With the default format, the day after the epoch parses to 86400000.
     */
    private fun getDateStringFromText(dateString: Editable?): Long? {
        var longDate: Long? = null
        return if (dateString.isNullOrEmpty()) {
            null
        } else {
            try {
                longDate = dateFormat?.parse(dateString.toString())?.time
            } catch (e: ParseException) {
            }
            longDate
        }
    }
}
