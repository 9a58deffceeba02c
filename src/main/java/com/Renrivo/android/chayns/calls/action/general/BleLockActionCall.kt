/*
 * Carries one BLE lock request from JavaScript to execute: a callback name, a booking, a set of
 * actions and optional settings. Each time the handler invokes the trailing lambda, its response
 * is injected into the page under that callback name. The nested request classes only expose
 * readable properties. BleLockInfos and the result types describe what comes back, and
 * BleLockActionResult reports its stage as an integer index of ProgressType.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import java.util.ArrayList

class BleLockActionCall : BaseChaynsCall() {

    private lateinit var callback: String
    private lateinit var booking: BleLockBooking
    private lateinit var actions: BleLockActions
    private var settings: BleLockSettings? = null

    /**
     * Reading the three lateinit fields here throws UninitializedPropertyAccessException if any of
     * them was never set. Settings is nullable and left out, so it is optional.
     */
    override fun filterRequiredParameters(): Array<Any> = arrayOf(callback, booking, actions)

    override fun call() {
        // Settings may be null here. The trailing lambda forwards whatever response it receives,
        // including null, to injectJavascript under the callback name.
        execute(
            settings,
            booking,
            actions,
            { response: Any? -> injectJavascript(callback, response) }
        )
    }

    /**
     * Optional tuning values. Every field is nullable and has a private setter, so outside code
     * can read them but not assign them.
     */
    class BleLockSettings {

        var matchMode: Int? = null
            private set
        var scanMode: Int? = null
            private set
        var connectTimeoutMs: Int? = null
            private set
        var validateBookingUrl: String? = null
            private set
        var actionPauseMs: Int? = null
            private set
        var actionTimeoutMs: Int? = null
            private set
        var scanTimeoutMs: Int? = null
            private set
        var onlineAuthTimeoutMs: Int? = null
            private set
        var forceAuthRequest: Boolean? = null
            private set
        var maxCommandQueueSize: Int? = null
            private set

    }

    class BleLockBooking {

        var id: String? = null
            private set
        /**
         * Unlike the other fields, the begin and end timestamps default to 0 instead of null, so
         * an unset time reads as 0 ms.
         */
        var beginTimestampMs: Long = 0
            private set
        var endTimestampMs: Long = 0
            private set
        var lockId: String? = null
            private set
        var lockName: String? = null
            private set
        var lockType: Int? = null
            private set

    }

    /**
     * Every field is nullable with a private setter, so a request can leave any single action
     * unset.
     */
    class BleLockActions {

        var requestStatus: Boolean? = null
            private set
        var bleAdminKey: String? = null
            private set
        var bleAuthPassword: String? = null
            private set
        var newBleAdminKey: String? = null
            private set
        var newBleAuthPassword: String? = null
            private set
        var unlock: Boolean? = null
            private set
        var newUnlockTime: Int? = null
            private set
        var setAutoUnlockOnLowBattery: Boolean? = null
            private set
        var setHardwareButtonActive: Boolean? = null
            private set
        var newBleName: String? = null
            private set
        var disconnect: Boolean? = null
            private set

    }

    class BleLockActionResult(
        val lockInfos: ArrayList<BleLockInfos>?,
        val bleConnected: Boolean?,
        progressTypeEnum: ProgressType,
        val lockException: BleLockException?
    ) {

        /**
         * Holds progressTypeEnum.ordinal, so the number depends on declaration order in
         * ProgressType. For example, CONNECTED yields 4 and COMMAND_EXECUTED yields 5. Reordering
         * or inserting constants changes the numbers the result carries.
         */
        val progressType: Int

        init {
            progressType = progressTypeEnum.ordinal
        }

        data class BleLockException(val exceptionType: Int, val message: String)

        /**
         * Order matters here. ERROR is 0, and each following stage counts up by one, through
         * COMMAND_EXECUTED at 5.
         */
        enum class ProgressType {
            ERROR,
            SEARCHING,
            FOUND,
            CONNECTING,
            CONNECTED,
            COMMAND_EXECUTED
        }

    }

    /**
     * Mutable description of a lock's state with every field nullable. Unlike the request classes,
     * its setters are public.
     */
    class BleLockInfos {

        var lockId: String? = null
        var lockName: String? = null
        var unlocked: Boolean? = null
        var unlockDuration: Int? = null
        var authOk: Boolean? = null
        var batVal: Byte? = null
        var batVoltage: Int? = null
        var autoUnlockOnLowBattery: Boolean? = null
        var vendorLockType: Byte? = null
        var revision: Byte? = null
        var errorCode: Int? = null
        var pairingMode: Boolean? = null
        var learnedFingerprintStarted: Boolean? = null
        var firmwareVersion: String? = null
        var thingLocked: Boolean? = null
        var inverseDirection: Boolean? = null
        var dualStateMode: Boolean? = null
        var antiTheftModeAuto: Boolean? = null
        var learnedFingerprintCount: Int? = null
        var addedFingerprintIndex: Int? = null
        var timerCount: Int? = null
        var unlockModeBleOnly: Boolean? = null
        var openedHistory: List<OpenedHistoryEntry>? = null
        var fingerprintList: List<SavedFingerprint>? = null
        var cardList: List<RfidCardInfo>? = null

    }

    /**
     * Immutable record used for the openedHistory list on BleLockInfos. It keeps both a numeric
     * time and a separate timeStr.
     */
    class OpenedHistoryEntry(
        val time: Long,
        val timeStr: String,
        val openType: Int,
        val name: String
    )

    class SavedFingerprint(
        val index: Int,
        val name: String
    )

    class RfidCardInfo(
        val index: Int,
        val cardNo: String,
        val name: String,
        val state: String
    )

}
