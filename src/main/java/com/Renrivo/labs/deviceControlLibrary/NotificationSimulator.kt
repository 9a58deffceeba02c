/*
 * Reads a list of characteristics from one BLE device in repeated rounds and passes each
 * successful read value to the module's onCharacteristicChanged, so read results arrive the same
 * way characteristic changes do. start() schedules the first round after firstExecutionDelayMs.
 * Each read moves on to the next fallback when its callback arrives or when a readTimeoutMs
 * no-response timer fires first. After the last fallback the next round is scheduled after
 * defaultExecutionDelayMs, until maxExecutionCount rounds have run or stop() is called. Timer and
 * read callbacks use syncTimer, and the nested calls rely on Kotlin's synchronized being
 * reentrant.
 */
package com.renrivo.labs.deviceControlLibrary

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.NotificationFallback
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * fallbacks holds the service and characteristic pairs that are read in list order in every round;
 * with an empty list start() returns without doing anything.
 */
class NotificationSimulator(
    private val deviceModule: DeviceControlModule,
    private val bleDevice: BleDevice,
    private val firstExecutionDelayMs: Int,
    private val defaultExecutionDelayMs: Int,
    private val maxExecutionCount: Int,
    private val fallbacks: ArrayList<NotificationFallback>
) {
    private val TAG = NotificationSimulator::class.java.simpleName

    /**
     * Lock object taken by start, stop, isStarted, startTimer, executeCurrentFallback and by the
     * read and timeout callbacks.
     */
    private val syncTimer = Any()
    private var started = false
    private var currentFallbackPos = 0
    /**
     * Counts calls to startTimer since start(), including the call that finds the limit passed;
     * with maxExecutionCount 3 the fourth call stops, so three rounds run, and 0 means no round
     * runs.
     */
    private var currentExecutionCount = 0
    /**
     * Used both as the timeout passed to readAction and as the delay of the no-response timer, so
     * both waits end at about the same time.
     */
    private val readTimeoutMs = 3000

    /**
     * Timers are set to null after cancel because a cancelled java.util.Timer cannot schedule
     * again; the next use creates a fresh one.
     */
    private var timer: Timer? = null
    private var fallbackNoResponseTimer: Timer? = null


    fun start() {
        if (fallbacks.size <= 0) {
            return
        }
        synchronized(syncTimer) {
            try {
                // A second start() while running only logs and keeps the current count and
                // schedule.
                if (started) {
                    LogUtil.w(TAG, "NotificationSimulator - already started")
                    return
                }
                started = true
                currentExecutionCount = 0
                startTimer(firstExecutionDelayMs)
            } catch (e: Exception) {
                LogUtil.d(TAG, "NotificationSimulator - failed to start timer, stop() it")
                // Timer.schedule can throw, for example on a cancelled Timer, so a failure resets
                // state through stop() instead of leaving started true with nothing scheduled.
                stop()
            }
        }
    }

    /**
     * Counts one round and schedules it; called from start() with the first delay and from
     * switchToNextFallbackPos with the default delay once a round has read every fallback.
     */
    private fun startTimer(delayMs: Int) {
        synchronized(syncTimer) {
            if (isStarted()) {
                // The count rises before the limit check, so the call after the last allowed round
                // is the one that stops the simulator.
                currentExecutionCount++
                if (currentExecutionCount > maxExecutionCount) {
                    LogUtil.v(
                        TAG,
                        "NotificationSimulator - FINISHED, delayMs: $delayMs, currentExecutionCount: $currentExecutionCount, maxExecutionCount: $maxExecutionCount"
                    )
                    stop()
                    return
                }
                LogUtil.v(
                    TAG,
                    "NotificationSimulator - startTimer, delayMs: $delayMs, currentExecutionCount: $currentExecutionCount, maxExecutionCount: $maxExecutionCount"
                )
                if (timer == null) {
                    timer = Timer()
                }
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            // Each round starts again at the first fallback.
                            currentFallbackPos = 0
                            executeCurrentFallback()
                        } catch (e: Exception) {
                            LogUtil.w(
                                TAG,
                                e,
                                "NotificationSimulator - read action failed"
                            )
                        }
                    }
                }, delayMs.toLong())
                return
            }
            LogUtil.v(TAG, "NotificationSimulator - startTimer denied, already stopped")
        }
    }

    /**
     * Starts the read of fallbacks[currentFallbackPos] and arms the no-response timer. The read
     * callback cancels that timer before advancing; the timer's task advances only if its field is
     * still set.
     */
    private fun executeCurrentFallback() {
        synchronized(syncTimer) {
            if (isStarted()) {
                // Stops the simulator instead of indexing past the end of the list.
                if (currentFallbackPos >= fallbacks.size) {
                    LogUtil.w(
                        TAG,
                        "NotificationSimulator - currentFallbackPos >= fallbacks.size, ${currentFallbackPos} >= ${fallbacks.size}"
                    )
                    stop()
                    return
                }
                val fallback = fallbacks[currentFallbackPos]
                LogUtil.v(
                    TAG,
                    "NotificationSimulator - executeCurrentFallback(), currentFallbackPos: ${currentFallbackPos}, characteristic: ${fallback.characteristicUuid.uuid}"
                )

                try {

                    deviceModule.bleHandler.readAction(
                        bleDevice,
                        fallback.serviceUuid,
                        fallback.characteristicUuid,
                        readTimeoutMs,
                        { operationId, gatt, characteristic, status ->
                            try {
                                synchronized(syncTimer) {
                                    // Cancelled before the started check, so a response that
                                    // arrives after stop() still clears the timer.
                                    cancelFallbackNoResponseTimer()
                                    if (isStarted()) {
                                        // Only a success status forwards the value, but the
                                        // position advances either way, so a failed read does not
                                        // stall the round.
                                        if (BleHandler.isSuccessStatus(status)) {
                                            deviceModule.onCharacteristicChanged(
                                                bleDevice,
                                                characteristic,
                                                characteristic.value
                                            )
                                        }
                                        switchToNextFallbackPos()
                                    }
                                }
                            } catch (e: Exception) {
                                LogUtil.w(
                                    TAG,
                                    e,
                                    "NotificationSimulator - error in executeCurrentFallback"
                                )
                            }
                        })

                } catch (e: Exception) {
                    // A throwing readAction is only logged; the no-response timer below is still
                    // armed, so the round continues after readTimeoutMs.
                    LogUtil.w(
                        TAG,
                        e,
                        "NotificationSimulator - failed to executeCurrentFallback"
                    )
                }

                try {
                    if (fallbackNoResponseTimer == null) {
                        fallbackNoResponseTimer = Timer()
                    }
                    fallbackNoResponseTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            try {
                                synchronized(syncTimer) {
                                    // Null means the read callback or stop() has already cancelled
                                    // this timer.
                                    if (fallbackNoResponseTimer == null) {
                                        LogUtil.v(
                                            TAG,
                                            "NotificationSimulator - fallbackNoResponseTimer, already canceled"
                                        )
                                        return
                                    }
                                    LogUtil.v(
                                        TAG,
                                        "NotificationSimulator - fallbackNoResponseTimer, switchToNextFallbackPos()"
                                    )
                                    switchToNextFallbackPos()
                                }
                            } catch (e: Exception) {
                                LogUtil.w(
                                    TAG,
                                    e,
                                    "NotificationSimulator - fallbackNoResponseTimer error"
                                )
                            }
                        }

                    }, readTimeoutMs.toLong())
                } catch (e: Exception) {
                    LogUtil.w(
                        TAG,
                        e,
                        "NotificationSimulator - failed to start fallbackNoResponseTimer"
                    )
                }
                return
            }
            LogUtil.v(
                TAG,
                "NotificationSimulator - executeCurrentFallback denied, not started anymore"
            )
        }
    }

    /**
     * Runs only while syncTimer is held, from the read callback and the no-response task. With
     * three fallbacks, positions 0 and 1 step forward and read the next one; at position 2 the
     * round ends and startTimer(defaultExecutionDelayMs) counts and schedules the next round.
     */
    private fun switchToNextFallbackPos() {
        if (!isStarted()) {
            LogUtil.v(
                TAG,
                "NotificationSimulator - switchToNextFallbackPos, not started anymore"
            )
            return
        }
        if (currentFallbackPos < fallbacks.size - 1) {
            currentFallbackPos++
            executeCurrentFallback()
        } else {
            startTimer(defaultExecutionDelayMs)
        }
    }

    fun isStarted(): Boolean {
        synchronized(syncTimer) {
            return started
        }
    }

    /**
     * Round state is reset only when started is true, but the no-response timer is cancelled on
     * every call.
     */
    fun stop() {
        synchronized(syncTimer) {
            try {
                if (started) {
                    LogUtil.v(TAG, "NotificationSimulator - stop timer")
                    currentExecutionCount = 0
                    timer?.cancel()
                    timer = null
                    started = false
                }
            } catch (e: Exception) {
                LogUtil.w(TAG, e, "NotificationSimulator - stop timer failed")
            }
            cancelFallbackNoResponseTimer()
        } // synchronized
    }

    /**
     * Cancelling discards any pending no-response task, and setting the field to null makes a task
     * already running exit early.
     */
    private fun cancelFallbackNoResponseTimer() {
        synchronized(syncTimer) {
            try {
                if (fallbackNoResponseTimer != null) {
                    LogUtil.v(TAG, "NotificationSimulator - cancelFallbackNoResponseTimer")
                    fallbackNoResponseTimer?.cancel()
                    fallbackNoResponseTimer = null
                }
            } catch (e: Exception) {
                LogUtil.w(TAG, e, "NotificationSimulator - stop timer failed")
            }

        }
    }
}
