package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * This method is used to send commands to some lock system using their own sdk
 * Could be something like Opening a door or adding lock stickers to the app
 *
 * @param callback     called with the result of the lock action
 * @param booking      contains the booking data of the user (see [PsLockBooking])
 * @param lockActions  contains the different lock actions you can execute
 */
class PsLockActionCall : BaseChaynsCall() {
    private lateinit var callback: String
    private lateinit var booking: PsLockBooking
    private lateinit var lockActions: PsLockActions

    /**
     * All three are lateinit and required; reading any of them before it is set throws
     * UninitializedPropertyAccessException.
     */
    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(callback, booking, lockActions)
    }

    override fun call() {
        // The result may be null and is passed to the callback as it is.
        execute(booking, lockActions) { result: PsLockActionResult? ->
            injectJavascript(callback, result)
        }
    }

    /**
     * Every member is nullable with a private setter, so an action not given stays null and
     * nothing outside these classes can assign it.
     */
    inner class PsLockActions {
        //Used to init the sdk and usually the first action that should be called
        var initSdk: PsLockSdkSettings? = null
            private set
        // add or delete admins in the connected lock
        var adminSettings: PsLockAdminSettings? = null
            private set
        // Unlocks the connected lock/connects to a lock and
        // changes the open state of the lock as long as the user is inside the range
        // between [PsLockBooking.beginTimestampMs] and [PsLockBooking.endTimestampMs]
        var unlock: Boolean? = null
            /**
             * Nullable, so null (not given) stays distinct from an explicit false.
             */
            private set
        // The unlockKey that should be added to the lock as a new unlock key
        var unlockKey: String? = null
            private set
    }

    inner class PsLockBooking {
        // Specifies with what name the app should connect to the lock
        var lockName: String? = null
            private set
        // Timestamp of the start of the booking (+some buffer time)
        var beginTimestampMs: Long = 0
            private set

        // Timestamp of the end of the booking (+some buffer time)
        var endTimestampMs: Long = 0
            private set
    }

    inner class PsLockSdkSettings {
        // Time in ms after detecting a lock with the given [lockName]
        var connectTimeoutMs: Int? = null
            private set

        // if there is multiple locks with the same [lockName], this specifies
        // which match mode should be used
        var matchMode: Int? = null
            private set

        // the scan mode that should be used for searching locks
        var scanMode: Int? = null
            private set

        // The interval in which the scan is stopped and
        // restarted to avoid detection problems after too many scans
        var scanTimeoutMs: Int? = null
            private set

        // Time in ms the sdk waits between different actions executed one after another
        // (especially important across different lock systems)
        var actionPauseMs: Int? = null
            private set

        // Time in ms the sdk waits for a response on a react call
        // (the time between lock detected and authentication)
        var authenticationTimeoutMs: Int? = null
            private set

        // Time in ms the sdk waits for a response on an active action
        // (time between opencode send and lock opening)
        var actionTimeoutMs: Int? = null
            private set

        // Force the ps lock sdk to send an action for all locks that
        // did not finish their action and may not be detected. This guarantees that for each
        // lock, an action is sent, so an app can sent an e2e notification.
        var forceAuthentication: Boolean? = null
            private set

        // The validation url that should be used to validate responses from communication with
        // the lock in a scadmanager integration
        var validateBookingUrl: String? = null
            private set

        /**
         * Like the other settings, these stay null when not supplied.
         */
        var fallbackCommandExecutionTimeout: Int? = null
            private set
        var maxCommandQueueSize: Int? = null
            private set
    }

    inner class PsLockAdminSettings {
        // The name(or the index!) of the lock on witch the admins should be updated
        var newName: String? = null
            private set
        // The open time the lock should have after update
        var newOpenTime: Int? = null
            private set
        // The adminKey you want to add to the lock
        var newAdminKey: String? = null
            private set
        // The unlockKey you want to add to the lock
        var newUnlockKey: String? = null
            private set
        var adminKey: String? = null
            private set
    }

    /**
     * state is a plain Int and lockException is typed Any, so neither is checked against State or
     * an exception type here.
     */
    class PsLockActionResult(private val state: Int, private val lockInfos: ArrayList<PsLockActionStateResult>?, private val lockException: Any) {
        /**
         * Codes run 1 to 5 explicitly, so reordering entries does not change them.
         */
        enum class State(val value: Int) {
            // Receiving the first scanResult after the scan is started
            SEARCHING(1),
            // Receiving a scan result for a lock with the currently searched lockName
            FOUND(2),
            // Receiving [ScanMode] from the connection
            CONNECTING(3),
            //Receiving [ScanMode] from the connection
            CONNECTED(4),
            // called when the communication with the lock is finished
            COMMAND_EXCECUTED(5),
        }
    }

    /**
     * A Byte holds -128 to 127, which covers a 0 to 100 percentage.
     */
    class PsLockActionStateResult(private val lockName: String, private val doorClosed: Boolean, private val locked: Boolean, private val batteryPercentage: Byte, private val openTime: Int)
}
