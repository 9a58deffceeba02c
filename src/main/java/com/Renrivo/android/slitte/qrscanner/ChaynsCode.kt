package com.Renrivo.android.slitte.qrscanner

/**
 * A chayns.cc code as the code lookup answers it (read by Gson). [raw], [description] and
 * [responseCode] are filled in by the app after the lookup.
 */
class ChaynsCode {
    var code: String? = null
    /** Value of a [com.Renrivo.android.slitte.scanner.views.CameraPreview.ChaynsCodeType]. */
    var type: Int = 0
    var name: String? = null
    var siteId: String? = null
    var tappId: Int = 0
    var urlParameter: String? = null
    var personId: String? = null
    var locationInfo: LocationInfo? = null
    /** The code is always forwarded to the web, even if the app could run it. */
    var forceWeb: Boolean = false
    var messageBefore: String? = null
    var messageSuccess: String? = null
    var messageFailure: String? = null
    /** Target and JSON body of the POST a REQUEST code sends. */
    var requestUrl: String? = null
    var requestBody: String? = null
    /** JSON config of the web dialog a DIALOGIFRAME code opens; its "url" is [dialogIframeUrl]. */
    var dialogIframeConfig: String? = null
    var dialogIframeUrl: String? = null
    /** JSON of an OpenARViewCall for UNITYMODEL codes. */
    var unityModel: String? = null

    var raw: String? = null
    var description: String? = null
    var responseCode: Int = 0

    class LocationInfo {
        var siteId: String? = null
        var locationName: String? = null
        /** Main colour, with or without a leading "#". */
        var color: String? = null
        var colorMode: Int? = null
    }
}
