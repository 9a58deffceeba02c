package com.renrivo.android.utilities.ble.models

/**
 * A person whose app advertises its person id.
 */
class AirdentifyPerson(
    mac: String,
    os: String?,
    personId: String,
    rssi: Int,
    txPower: Int
) : AirdentifyBase(mac, os, personId, rssi, txPower, Type.Person)
