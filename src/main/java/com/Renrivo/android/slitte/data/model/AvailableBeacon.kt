package com.Renrivo.android.slitte.data.model

/**
 * A custom class to hold an available beacon.
 * @property[majorId] the major id of the beacon
 * @property[minorId] the minor id of the beacon
 * @constructor create the [AvailableBeacon]
 */
class AvailableBeacon(val majorId: Int?, val minorId: Int?)
