package com.Renrivo.android.slitte.qrscanner

/**
 * Answer of the post request of a REQUEST code (read by Gson); without [chaynsccAction] only the
 * code's success or failure message is shown.
 */
class ChaynsCCActionResponse {
    var chaynsccAction: ChaynsCCAction? = null

    /** What the app does next: open a location/tapp, a web dialog, a text dialog or a URL. */
    class ChaynsCCAction {
        var locationInfo: ChaynsCode.LocationInfo? = null
        var tappId: Int = 0
        var urlParameter: String? = null
        var dialogIFrameConfig: String? = null
        var dialog: String? = null
        var url: String? = null
    }
}
