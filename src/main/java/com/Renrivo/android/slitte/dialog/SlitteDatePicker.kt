package com.Renrivo.android.slitte.dialog

import android.app.Activity
import android.app.DatePickerDialog
import java.util.Calendar

/**
 * A date picker for a page (DATETIME_PICKER): times are epoch milliseconds in, the picked day
 * (keeping the selected time of day) goes back in epoch seconds, like the page sent them.
 * A min or max of 0 means no limit.
 */
class SlitteDatePicker(
    activity: Activity, selectedTime: Long, callback: (Long) -> Unit,
    min: Long, max: Long, title: String?, message: String?
) {
    val dialog: DatePickerDialog

    init {
        val calendar = Calendar.getInstance().apply { if (selectedTime > 0) timeInMillis = selectedTime }
        dialog = DatePickerDialog(activity, { _, year, month, day ->
            calendar.set(year, month, day)
            callback(calendar.timeInMillis / 1000)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        if (min > 0) dialog.datePicker.minDate = min
        if (max > 0) dialog.datePicker.maxDate = max
        if (!title.isNullOrEmpty()) dialog.setTitle(title)
        if (!message.isNullOrEmpty()) dialog.setMessage(message)
        dialog.show()
    }
}
