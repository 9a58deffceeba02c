package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sends actions to a BLE lock (PsLock, Omni, Vians or SwitchBot). The handler gets the call
 * itself, fetches the keys from the backend and reports every progress step to the callback as
 * a BleLockActionCall.BleLockActionResult. All setters are private, so only Gson assigns them.
 *
 * Exactly one of [lockId] and [lockName] names the lock; with neither, nearby locks of
 * [multiSearchType] are searched.
 */
class BleLockActionCallV2 : BaseChaynsCall() {

    var lockId: String? = null
        private set

    var lockName: String? = null
        private set

    var lockType = 0
        private set

    var multiSearchType = 0
        private set

    /**
     * Asks the backend for a new unlock key and writes it to the lock.
     */
    var setUnlockKey = false
        private set

    /**
     * JSON sent with the key request.
     */
    var requestBody: String? = null
        private set

    var qa = false
        private set

    var unlock = false
        private set

    var getStatus = false
        private set

    var disconnect = false
        private set

    var autoUnlockOnLowBattery: Boolean? = null
        private set

    var unlockDuration: Int? = null
        private set

    var inverseDirection: Boolean? = null
        private set

    var dualStateMode: Boolean? = null
        private set

    /**
     * SwitchBot motor action (0 press, 1/2 switch, 3/4 custom), used when [unlock] is false.
     */
    var customActionType: Int? = null
        private set

    var getCardList: Boolean? = null
        private set

    var startCardPairing: Boolean? = null
        private set

    var updateCard: CardEntry? = null
        private set

    var deleteCardIndex: Int? = null
        private set

    var deleteAllCards: Boolean? = null
        private set

    /**
     * Number of history entries to read (at most 50).
     */
    var getOpenedHistory: Int? = null
        private set

    /**
     * Name of a fingerprint to learn.
     */
    var addFingerprint: String? = null
        private set

    var replaceFingerprint: FingerprintEntry? = null
        private set

    var updateFingerprintName: FingerprintEntry? = null
        private set

    var deleteFingerprint: Int? = null
        private set

    var deleteAllFingerprints = false
        private set

    var getFingerprintList = false
        private set

    private lateinit var callback: String

    internal override fun filterRequiredParameters(): Array<Any?> = arrayOf(callback)

    override fun call() {
        execute(this) { result: Any? ->
            injectJavascript(callback, result)
        }
    }

    class CardEntry(
        val index: Int,
        val name: String?
    )

    class FingerprintEntry(
        val index: Int?,
        val name: String?
    )
}
