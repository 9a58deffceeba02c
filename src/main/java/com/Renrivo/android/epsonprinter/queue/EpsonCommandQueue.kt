/*
 * Runs printer commands one at a time in arrival order. add attaches the inner callback and queues
 * the command; the first command of an idle queue starts on a new thread, and later ones wait
 * under an enqueue timer. The running command stays at the head until finishCommand sees it
 * finished and calls executeNextCommand, which polls it and starts the next. This hand-off repeats
 * until the queue is empty. commandQueueSync guards the queue's compound steps, the in-progress
 * flag and executingCommand.
 */
package com.renrivo.android.epsonprinter.queue

import android.content.Context
import android.util.Log
import com.renrivo.android.epsonprinter.command.CommandProgressState
import com.renrivo.android.epsonprinter.command.EpsonCommand
import com.renrivo.android.epsonprinter.enums.EpsonExceptionType
import com.renrivo.android.epsonprinter.interfaces.EpsonCommandInnerCallback
import com.renrivo.android.epsonprinter.models.EpsonException
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.loggerInterface.LogData
import java.util.concurrent.ConcurrentLinkedQueue

class EpsonCommandQueue(val context: Context) {
    private val TAG = "EpsonCommandQueue"

    /**
     * True from the moment a run starts until executeNextCommand finds the queue empty or
     * clearCommandQueue resets it; while true, new commands only wait.
     */
    private var commandQueueInProgress = false
    /**
     * Command most recently peeked by executeNextCommand; removeCommandInner compares against it
     * to decide whether a removal must restart the queue.
     */
    private var executingCommand: EpsonCommand? = null
    /**
     * The concurrent queue makes single calls thread-safe, but not a size check followed by an
     * add, or a poll followed by a peek, so those steps share this monitor.
     */
    private val commandQueueSync = Object()

    private val commandQueue = ConcurrentLinkedQueue<EpsonCommand>()

    /**
     * The callback is set before queueing so it is in place when executeNextCommand calls
     * onExecuteCommand.
     */
    internal fun add(command: EpsonCommand, innerCallback: EpsonCommandInnerCallback) {
        val commandData = LogData()
        commandData.add("command", command)
        EpsonLog.instance?.d("EpsonLog", "addCommandToQueue, cmd: ${command.name}", commandData)
        command.setInnerCallback(innerCallback)

        addCommand(command)
    }

    private fun addCommand(command: EpsonCommand) {
        synchronized(commandQueueSync) {
            // The check is strictly greater than, so with a limit of 5 a queue holding 5 still
            // accepts a sixth command and rejects the seventh. A rejected command is never queued,
            // so finishCommand reports the error without advancing the queue.
            if (commandQueue.size > command.maxSizeCommandQueue) {
                finishCommand(
                    command,
                    EpsonException(
                        EpsonExceptionType.COMMAND_QUEUE_TOO_BIG,
                        "addCommand failed",
                    ),
                )
                return
            }

            commandQueue.add(command)
            // Another command is running. If this one's enqueue timer fires first, finishCommand
            // reports ENQUEUE_TIMEOUT but leaves it in the queue, since it is not the head.
            if (commandQueueInProgress) {
                // start the enqueue timeout while the command waits in the queue
                command.restartTimer(command.enqueueTimeoutMs) {
                    finishCommand(
                        command,
                        EpsonException(
                            EpsonExceptionType.ENQUEUE_TIMEOUT,
                            "addCommand failed, enqueue timeout",
                        ),
                    )
                }

                command.setProgressState(CommandProgressState.ENQUEUED)

                EpsonLog.instance?.v(
                    TAG,
                    "addCommand, commandQueueInProgress, commandQueue.size() = ${commandQueue.size}",
                )
                return
            } else {
                EpsonLog.instance?.v(
                    TAG,
                    "addCommand to queue OK",
                )
                // Set inside the lock so a concurrent add sees it and waits instead of starting a
                // second run.
                commandQueueInProgress = true
            }
        }

        // Execution runs on a fresh thread, outside the lock, so the caller of add is not blocked.
        startCommandQueue()
    }

    private fun startCommandQueue() {
        // Passes false because the command at the head has not run yet and must not be polled.
        Thread { executeNextCommand(false) }.start()
    }

    // remove recently finished command from queue, then peek next command to execute it
    // as param you may "skip" the removal, e.g. executeNextCommand(false) to execute current command
    private fun executeNextCommand(pollQueue: Boolean = true) {
        var currentCommand: EpsonCommand?
        synchronized(commandQueueSync) {
            // True after a command finished: the finished head is removed before the next one is
            // peeked.
            if (pollQueue) {
                commandQueue.poll()
            }

            // peek next command to execute it (don't poll yet)
            currentCommand = commandQueue.peek()
            // Peeked, not polled, so the command stays at the head while it runs and
            // isCurrentCommand can match it in finishCommand.
            executingCommand = currentCommand
            // The flag is cleared in the same lock as the peek, so a racing add either is peeked
            // here or starts its own run.
            if (currentCommand == null) {
                commandQueueInProgress = false
            }
        }
        if (currentCommand == null) {
            EpsonLog.instance?.v(TAG, "finished commandQueue, queue is empty")
            return
        }

        try {
            val data = LogData()
            data.add("command", currentCommand)

            // A command whose timeout already ran is skipped; the recursive call polls it and
            // moves on.
            if (currentCommand!!.isTimeoutExecuted()) {
                EpsonLog.instance?.v(TAG, "executeCommand, currentCommand already finished", data)
                executeNextCommand()
                return
            }

            // Set a timeout for the command, start the timer
            currentCommand!!.restartTimer(30000) {
                EpsonLog.instance?.v(
                    TAG,
                    "currentCommand onTimeout() --> start new handleCommandQueue() ",
                    data,
                )

                // If the command is not finished when the execution timer fires, it ends with
                // EXECUTION_TIMEOUT, and since it is the head the queue advances.
                finishCommand(
                    currentCommand!!,
                    EpsonException(
                        EpsonExceptionType.EXECUTION_TIMEOUT,
                        "execution not finished in execution duration",
                    ),
                )
            }

            currentCommand!!.setProgressState(CommandProgressState.STARTED)

            EpsonLog.instance?.d(
                "EpsonLog",
                "onExecuteCommand, cmd: ${currentCommand!!.name}",
                data,
            )

            // The lambda is how the executor reports completion: a null exception means success,
            // anything else an error. If innerCallback is null, only the timer finishes the
            // command.
            currentCommand!!.innerCallback?.onExecuteCommand { e ->
                finishCommand(
                    currentCommand!!,
                    e,
                )
            }
        } catch (e: EpsonException) {
            // Failures while starting the command finish it at once on this thread, so the queue
            // moves on.
            finishCommand(currentCommand!!, e)
        } catch (e: Exception) {
            // Other exceptions are wrapped as INTERNAL_ERROR with the original as cause.
            finishCommand(
                currentCommand!!,
                EpsonException(
                    type = EpsonExceptionType.INTERNAL_ERROR,
                    reason = "unexpected error occured",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Single exit for a command, whatever ended it: the executor's callback, either timer,
     * rejection or an exception.
     */
    private fun finishCommand(
        command: EpsonCommand,
        exception: EpsonException? = null,
    ) {
        synchronized(commandQueueSync) {
            // Only the first caller passes; a late timer or callback for a command already
            // finished or removed returns here.
            if (command.finished) {
                Log.v(TAG, "command already finished, uuid: ${command.uuid}")
                return
            }

            // mark this command as finished
            command.setFinished()
        }

        try {
            // Cancelled so the timer cannot trigger a second finish.
            command.cancelTimer()
            if (exception != null) {
                command.setProgressState(CommandProgressState.PERFORMED_ERROR)
                // Only errors reach the command's callback here; success just moves the progress
                // state.
                command.callback.onError(exception)
            } else {
                command.setProgressState(CommandProgressState.PERFORMED_SUCCESSFULLY)
            }

            command.setProgressState(CommandProgressState.END)
        } catch (e: Exception) {
            // Errors from callbacks are only logged, so the finally block still advances the
            // queue.
            EpsonLog.instance?.w(TAG, e, "error in finishCommand")
        } finally {
            // if the current command still exists in the queue, then we should remove it from queue
            // otherwise command#finished==true will not let continue with the queue
            if (isCurrentCommand(command)) {
                // switch to next command
                executeNextCommand()
            } else {
                EpsonLog.instance?.v(
                    TAG,
                    "command is not current command, so don#t switch to next command",
                )
            }
        }
    }

    fun getCommandQueueSize(): Int {
        synchronized(commandQueueSync) {
            return commandQueue.size
        }
    }

    /**
     * Every queued command, including one that is executing, ends with
     * COMMAND_REMOVED_FROM_QUEUE_MANUALLY.
     */
    fun clearCommandQueue() {
        try {
            synchronized(commandQueueSync) {
                // Cleared first so removeCommand never sees a removed command as executing and
                // starts no new run while the queue empties.
                executingCommand = null
                // removeCommand takes the same monitor again, which Java allows because monitors
                // are reentrant. The size check keeps element from throwing.
                while (commandQueue.size > 0) {
                    removeCommand(
                        commandQueue.element()?.uuid,
                    )
                }
                commandQueueInProgress = false
            }
        } catch (e: Exception) {
            EpsonLog.instance?.w(TAG, e, "clearCommandQueue failed")
        }
    }

    /**
     * Returns the uuid of the first match in queue order, head first, or null if none matches.
     */
    fun getCommandUuidByCustomId(customId: String?): String? {
        if (customId == null) return null

        synchronized(commandQueueSync) {
            for (queuedCommand in commandQueue) {
                if (queuedCommand.customId != null && queuedCommand.customId == customId) {
                    return queuedCommand.uuid
                }
            }
        }

        return null
    }

    fun removeCommand(commandUuid: String?): Boolean =
        removeCommandInner(commandUuid, EpsonExceptionType.COMMAND_REMOVED_FROM_QUEUE_MANUALLY)

    private fun removeCommandInner(
        commandUuid: String?,
        errorCode: EpsonExceptionType,
    ): Boolean {
        if (commandUuid == null) {
            return false
        }

        synchronized(commandQueueSync) {
            for (queuedCommand in commandQueue) {
                if (queuedCommand.uuid == commandUuid) {
                    queuedCommand.cancelTimer()
                    // Marked finished before removal, so a later finishCommand for it returns
                    // early and does not advance the queue.
                    queuedCommand.setFinished()
                    val wasExecuting = queuedCommand === executingCommand

                    commandQueue.remove(queuedCommand)

                    queuedCommand.callback.onError(
                        EpsonException(
                            type = errorCode,
                            reason = errorCode.toString(),
                        ),
                    )

                    // The removed command was the running head, so a new run starts with
                    // executeNextCommand(false) and executes the new head without polling it.
                    if (wasExecuting) {
                        executingCommand = null
                        startCommandQueue()
                    }

                    return true
                }
            }
        }

        return false
    }

    /**
     * Compared by uuid against the head; an empty queue has no current command.
     */
    private fun isCurrentCommand(queuedCommand: EpsonCommand): Boolean {
        synchronized(commandQueueSync) {
            return if (commandQueue.isEmpty()) {
                false
            } else {
                commandQueue.element()?.uuid == queuedCommand.uuid
            }
        }
    }
}
