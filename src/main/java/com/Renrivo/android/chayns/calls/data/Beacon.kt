package com.Renrivo.android.chayns.calls.data

/** A beacon as the page gets it (list and history calls). */
open class Beacon {
    var id = 0
    var uuid: String? = null
    var showName: String? = null
    var subNumber = 0
    var timestamp = 0L
    var major = 0
    var minor = 0
    var majorV2: Int? = null
    var minorV2: Int? = null
}
