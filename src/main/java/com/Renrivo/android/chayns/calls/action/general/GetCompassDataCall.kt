/*
 * Forwards a compass request to the base call's execute with onGoing, updateInterval and a
 * callback, and injects each value that callback receives into the JavaScript function named by
 * callback. CompassData and Direction describe a reading's shape.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class GetCompassDataCall : BaseChaynsCall() {

    lateinit var callback: String
    var onGoing = false
    var updateInterval = 0

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        execute(onGoing, updateInterval,
                { compassData: Any? -> injectJavascript(callback, compassData) })
    }

    data class CompassData(val degree: Double,
                           val direction: Int,
                           val directionDescription: String)

    /**
     * Each id equals the constant's ordinal, 0 through 8; UNSPECIFIED has an empty description.
     */
    enum class Direction(val id: Int,
                         val description: String) {
        NORTH(0, "N"),
        NORTH_EAST(1, "NE"),
        EAST(2, "E"),
        SOUTH_EAST(3, "SE"),
        SOUTH(4, "S"),
        SOUTH_WEST(5, "SW"),
        WEST(6, "W"),
        NORTH_WEST(7, "NW"),
        UNSPECIFIED(8, "")
    }
}
