package com.Renrivo.android.slitte.dialog

import android.app.Activity
import android.app.TimePickerDialog
import android.text.format.DateFormat
import java.util.Calendar

/**
 * A time picker for a page (DATETIME_PICKER): times are epoch milliseconds in, the picked time goes
 * back in epoch seconds. resetDate takes the time on today's date; the minutes snap to [period]
 * and are kept between min and max (0 means no limit).
 */
class SlitteTimePicker(
    activity: Activity, selectedTime: Long, callback: (Long) -> Unit, resetDate: Boolean,
    min: Long, max: Long, title: String?, message: String?, period: Int
) {
    val dialog: TimePickerDialog

    init {
        val calendar = Calendar.getInstance().apply { if (selectedTime > 0) timeInMillis = selectedTime }
        if (resetDate) {
            val today = Calendar.getInstance()
            calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        }
        dialog = TimePickerDialog(activity, { _, hour, minute ->
            val step = if (period > 0) period else 1
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute / step * step)
            calendar.set(Calendar.SECOND, 0)
            var time = calendar.timeInMillis
            if (min > 0 && time < min) time = min
            if (max > 0 && time > max) time = max
            callback(time / 1000)
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity))
        if (!title.isNullOrEmpty()) dialog.setTitle(title)
        if (!message.isNullOrEmpty()) dialog.setMessage(message)
        dialog.show()
    }
}
