package com.renrivo.android.utilities.ble.models

/**
 * A Kontakt beacon whose pending cloud configuration is checked now and then.
 * @property id device id in BleManager, @property uid Kontakt unique id
 */
class KontaktConfigCheck(val id: String, val mac: String, val uid: String) {
    var lastConfigCheck = 0L
}
