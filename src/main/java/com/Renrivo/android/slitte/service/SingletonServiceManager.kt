/*
 * Holds process-wide Boolean flags, one per named service, each starting false; no code here reads
 * or sets them, so their meaning comes from callers.
 */
package com.Renrivo.android.slitte.service

object SingletonServiceManager {

    var resourceService = false

    var detectBeaconService = false

    var autostartBleServerService = false

    var bleServerService = false

    var nfcRecognitionCheckService = false

    var appStartAudioService = false

    var screenRecordService = false

    var pushProcessorService = false

    var slitteDataService = false

    var chaynsFirebaseMessagingService = false

    var qrCodeUpdateService = false

    var audioStreamService = false
}
