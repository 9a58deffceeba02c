package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * API function to save an event.
 *
 * ### Parameters
 * * name: name of event
 * * location: details of location
 * * description: Additional information about the event
 * * startTime: start time
 * * endTime: end time, must be after startTime
 *
 */
internal class SaveEventCall : BaseChaynsCall() {

    /**
     * Both times default to 0, which fails the check in call().
     */
    private var startTime = 0
    private var endTime = 0
    private lateinit var name: String
    private lateinit var location: String
    private lateinit var description: String

    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(name, location, description, startTime, endTime)
    }

    override fun call() {
        // Equal or reversed times skip the save without any report, because this call has no
        // callback.
        if (this.startTime < this.endTime) {
            execute(
                name,
                location,
                description,
                startTime,
                endTime
            )
        }
    }
}
