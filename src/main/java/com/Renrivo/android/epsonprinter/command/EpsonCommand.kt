package com.renrivo.android.epsonprinter.command

import com.fasterxml.jackson.annotation.JsonIgnore
import com.renrivo.android.epsonprinter.interfaces.EpsonCommandCallback
import com.renrivo.android.epsonprinter.interfaces.EpsonCommandInnerCallback
import com.renrivo.android.epsonprinter.interfaces.TimerCallback
import com.renrivo.android.epsonprinter.util.EpsonLog

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Base class for Epson commands.
 *
 * @param name the name of the command.
 * @param maxSizeCommandQueue Max. size for internal command queue, ignored if command queue already has a size.
 * @param enqueueTimeoutMs Max. time (ms) for successfully enqueuing this command to internal command queue.
 * @param connectTimeoutMs the maximum time (ms) connecting can take.
 * @param disconnectAfterCommand if true - disconnect after performing the command.
 * @param customId optional value to identify this command. Does not need to be unique.
 * @param callback receives the result of the command.
 *
 * @see [EpsonCommandCallback]
 *
 * @constructor create a command.
 */
abstract class EpsonCommand(
    val name: String,
    val maxSizeCommandQueue: Int,
    enqueueTimeoutMs: Int,
    connectTimeoutMs: Int,
    val disconnectAfterCommand: Boolean = false,
    val customId: String? = null,
    @field:JsonIgnore
    val callback: EpsonCommandCallback
) {
    /**
     * The unique identifier of the command.
     */
    val uuid: String = UUID.randomUUID().toString()
    /**
     * The progress state of the command.
     */
    var progressState = CommandProgressState.CREATED
        /**
         * Only set through setProgressState, so the state cannot move backwards.
         */
        private set
    /**
     * Whether the command is considered finished, see [setFinished].
     */
    var finished: Boolean = false
        private set
    /**
     * The timestamp of the creation of this command.
     *
     * i.e. the elapsed time in milliseconds since 1970-01-01T00:00:00Z.
     */
    private var creationTimestamp: Long = System.currentTimeMillis()
    /**
     * Returns the elapsed time, in milliseconds, since the creation of this command.
     */
    internal val existingTime: Long get() = (System.currentTimeMillis() - creationTimestamp)
    /**
     * The maximum amount of time (ms) connecting can take. Value is restricted to 5000 - 30000:<br>
     *     - if value < 5000 -> 5000 is used
     *     - if value > 30000 -> 30000 is used
     */
    val connectTimeoutMs: Int = connectTimeoutMs.coerceIn(5000, 30000)
    /**
     * The max. time (ms) for successfully enqueuing this command to internal command queue.<br>
     * Value is restricted to >= 0 and <= 60000:<br>
     *     - if value < 0 -> 0 is used
     *     - if value > 60000 -> 60000 is used
     */
    val enqueueTimeoutMs: Int = enqueueTimeoutMs.coerceIn(0, 60000)

    /**
     * Guards timer, timeoutCallback and timeoutExecuted, so a restart, a cancel and a firing
     * timeout cannot interleave.
     */
    private val timerExecutedSync = Object()
    private var count: Int = 0
    private var commandNumber: Int = count++
    private var timeoutExecuted = false
    private var timer: Timer? = Timer()
    private var timeoutCallback: TimerCallback? = null
    internal var innerCallback: EpsonCommandInnerCallback? = null
        private set

    /**
     * Update the command progress state.
     * Can be set to following, logical states only, e.g.: [CommandProgressState.CREATED] -> [CommandProgressState.ENQUEUED] -> [CommandProgressState.STARTED].
     *
     * @return false (and the state is kept) if the input is a state which is not after the current [progressState].
     * @see [CommandProgressState]
     * @see [EpsonCommandCallback.onCommandProgressChanged].
     */
    internal fun setProgressState(newProgressState: CommandProgressState): Boolean {
        // Enum comparison follows declaration order, which matches value, so the state only moves
        // forward. For example, STARTED(4) after CONNECTED(5) is rejected, and setting the current
        // state again returns false without a callback.
        if (progressState < newProgressState) {
            progressState = newProgressState
            // The field is updated before the callback runs, so a listener that reads
            // progressState sees the new value.
            callback.onCommandProgressChanged(newProgressState)
            return true
        } else {
            EpsonLog.getInstance()?.v("EpsonLog","setProgressState, progress state ($newProgressState) already behind current state ($progressState)")
            return false
        }
    }

    /**
     * Accepts a callback to execute when a timer has timed out, used by [restartTimer].
     * @see restartTimer
     * @see cancelTimer
     */
    internal fun setTimeoutCallback(onTimeoutCallback: TimerCallback) = synchronized(timerExecutedSync) {
        this.timeoutCallback = onTimeoutCallback
    }

    /**
     * Syncs the inner callback with the specified [onTimeoutCallback]
     * and internally calls [restartTimer].
     *
     * If a timer previously existed, the existing timer is cancelled and a new one is created.
     *
     * @param timeoutMs The amount of time (ms) before "onTimeout" for [onTimeoutCallback] is called.
     * @param onTimeoutCallback A callback which is called after [timeoutMs] ms.
     */
    internal fun restartTimer(timeoutMs: Int, onTimeoutCallback: TimerCallback) = synchronized(timerExecutedSync) {
        this.timeoutCallback = onTimeoutCallback
        // This calls the one-argument overload while still holding the lock, which works because
        // JVM monitors are reentrant.
        this.restartTimer(timeoutMs)
    }

    /**
     * If a timer previously existed, it is cancelled and a new timer is created.
     * Does nothing if no timeout callback is set.
     *
     * @param timeoutMs The amount of time (ms) before "onTimeout" for [timeoutCallback] is called.
     *
     */
    internal fun restartTimer(timeoutMs: Int) = synchronized(timerExecutedSync) {
        // Without a callback, no timer is scheduled and any running timer is left as it is.
        if (this.timeoutCallback != null) {
            EpsonLog.getInstance()?.v("EpsonLog", "restartTimer, timeoutMs: $timeoutMs")
            // A cancelled java.util.Timer cannot be scheduled again, so a fresh Timer is made each
            // time. Cancelling the old one first stops its pending task from also firing.
            timer?.cancel()
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    // The flag is set before onTimeout is called, so isTimeoutExecuted already
                    // returns true inside the callback. The callback itself runs on the Timer
                    // thread without holding the lock.
                    synchronized(timerExecutedSync) { timeoutExecuted = true }
                    EpsonLog.getInstance()?.w("EpsonLog", "EsponCommand timeout")
                    // The callback is read when the timer fires, so if cancelTimer cleared it
                    // first, nothing is called.
                    timeoutCallback?.onTimeout()
                }
            }, timeoutMs.toLong())
        }
    }

    /**
     * Stops an existing timer and unsets the stored timeout callback..
     *
     */
    internal fun cancelTimer() = synchronized(timerExecutedSync) {
        EpsonLog.getInstance()?.v("EpsonLog", "cancelTimer")
        timer?.cancel()
        // With the callback cleared, the one-argument restartTimer does nothing until a new
        // callback is set.
        timeoutCallback = null
    }

    internal fun setFinished() {
        this.finished = true
    }

    internal fun isTimeoutExecuted(): Boolean {
        synchronized(timerExecutedSync) {
            return timeoutExecuted
        }
    }

    internal fun setInnerCallback(innerCallback: EpsonCommandInnerCallback) {
        this.innerCallback = innerCallback
    }
}
