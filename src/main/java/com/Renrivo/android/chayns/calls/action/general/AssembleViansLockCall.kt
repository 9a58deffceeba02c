package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets up a new Vians lock: creates it in the backend, pairs it over BLE and stores its keys.
 * The handler gets the call itself; every step is reported to the callback.
 *
 * @property lockId Id of the lock
 * @property lockName BLE name of the lock
 * @property callingCode Country calling code stored with the lock
 */
class AssembleViansLockCall : BaseChaynsCall() {
    private var lockId: String? = null
    private var lockName: String? = null

    var callingCode: String? = null
        private set

    private lateinit var callback: String

    fun getLockId() = lockId

    fun getLockName() = lockName

    internal override fun filterRequiredParameters(): Array<Any?> = arrayOf(callback)

    override fun call() {
        execute(this) { result: Any? ->
            injectJavascript(callback, result)
        }
    }

    /**
     * Every step sends the keys again, so the page has them even if the pairing fails later.
     */
    class AssembleViansLockResult {
        var unlockKey: String? = null
        var authKey: String? = null
        /**
         * Ordinal of [ProgressType].
         */
        var progressType: Int = ProgressType.ERROR.ordinal
        var lockException: BleLockException? = null
        var fingerprintSupported: Boolean? = null
        var nfcSupported: Boolean? = null

        class BleLockException(val exceptionType: Int, val message: String?)

        /**
         * Same order as BleLockActionCall's, with LOCK_CREATED added at the end.
         */
        enum class ProgressType {
            ERROR,
            SEARCHING,
            FOUND,
            CONNECTING,
            CONNECTED,
            COMMAND_EXECUTED,
            LOCK_CREATED
        }
    }
}
