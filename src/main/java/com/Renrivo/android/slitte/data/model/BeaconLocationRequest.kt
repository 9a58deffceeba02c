package com.Renrivo.android.slitte.data.model

/**
 * Body of the beacon action request (sent as JSON with Gson): what started the collection and the
 * beacons found. Enums go out as their numeric values.
 */
class BeaconLocationRequest(trigger: Trigger, beacons: Array<Beacon>) {

    /**
     * @see Trigger
     */
    val trigger: Int = trigger.value

    val beacons: List<Beacon> = beacons.toList()

    enum class Trigger(val value: Int) {
        COLD_START(0),
        DISPLAY_ON(1),
        CHAYNS_CALL(2);

        companion object {
            /**
             * Unknown values fall back to COLD_START, the default of a response.
             */
            @JvmStatic
            fun getByVal(value: Int): Trigger {
                return values().find { it.value == value } ?: COLD_START
            }
        }
    }

    /**
     * One beacon as held by the BeaconCollector; the collector updates its event type, distance
     * (m, -1 if unknown) and timestamps in place.
     */
    class Beacon(
        val beaconId: String,
        eventType: EventType,
        var distance: Double,
        var updatedTimestamp: Long,
        val enterTimestamp: Long
    ) {
        /**
         * @see EventType
         */
        var eventType: Int = eventType.value

        val eventTypeString: String
            get() = EventType.getByVal(eventType)?.name ?: eventType.toString()

        enum class EventType(val value: Int) {
            ENTER(0),
            EXIT(1),
            RANGE(2);

            companion object {
                @JvmStatic
                fun getByVal(value: Int): EventType? {
                    return values().find { it.value == value }
                }
            }
        }
    }
}
