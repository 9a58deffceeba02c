/*
 * Shows a picker through execute: dates the page sends in seconds are scaled to milliseconds in
 * call(), then the picker result goes unchanged to the page callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class DateTimePickerCall : BaseChaynsCall() {


    enum class DatePickerType(val value: Int) {
        date(1),
        time(2),
        dateTime(4)
    }

    /**
     * Initialised to 4, which parseDatePickerType resolves to dateTime.
     */
    private val type = DatePickerType.dateTime.value
    private lateinit var callback: String
    private val title = ""
    private val message = ""
    private var minuteInterval = 0
    private var selectedDate = 0L
    private var minDate = 0L
    private var maxDate = 0L


    /**
     * Linear search for the enum entry whose value equals type; it returns null when none matches,
     * e.g. for type 3.
     */
    private fun parseDatePickerType(): DatePickerType? {
        val values = DatePickerType.values()
        val len = values.size
        for (i in 0 until len) {
            val e = values[i]
            if (e.value == type) {
                return e
            }
        }
        return null
    }

    override fun filterRequiredParameters() = arrayOf(
        callback,
        parseDatePickerType(),
    )

    override fun call() {
        // The page sends seconds; Gson fills the fields directly, so they are scaled here.
        setSelectedDate(selectedDate)
        setMinDate(minDate)
        setMaxDate(maxDate)
        execute(
            parseDatePickerType(),
            title,
            message,
            minuteInterval,
            selectedDate,
            minDate,
            maxDate
        ) { data ->
            injectJavascript(callback, data)
        }
    }

    private fun setSelectedDate(selectedDate: Long) {
        this.selectedDate = selectedDate * 1000
    }

    private fun setMinDate(minDate: Long) {
        this.minDate = minDate * 1000
    }

    private fun setMaxDate(maxDate: Long) {
        this.maxDate = maxDate * 1000
    }


    /**
     * Holds one private selectedDate; call() injects whatever execute returns instead of building
     * this.
     */
    data class DateTimePickerCallResponse(
        private val selectedDate: Long,
    )
}
