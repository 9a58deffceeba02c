package com.Renrivo.android.slitte.data.model

/** A calendar event a page saves (SAVE_EVENT); times are epoch seconds. */
class Event {
    var name: String? = null
    var location: String? = null
    var description: String? = null
    var startTimeInt: Int = 0
    var endTimeInt: Int = 0
}
