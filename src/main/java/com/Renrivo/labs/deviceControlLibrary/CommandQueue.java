package com.renrivo.labs.deviceControlLibrary;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the commands of one module one after the other. enqueue blocks the calling (worker)
 * thread until the command reaches the head of the queue; dequeue removes the head when its
 * command finished. A head that does not finish within the execution timeout is reported through
 * onExecutionTimeout and removed.
 */
public class CommandQueue {
    private static final String TAG = BaseUtil.createTag(CommandQueue.class);

    private final Object sync = new Object();
    private final LinkedList<Entry> queue = new LinkedList<>();
    private final Timer timer = new Timer("CommandQueue", true);
    private int executionTimeoutMs;

    private static class Entry {
        final DeviceCommand command;
        final CommandQueueCallback callback;
        TimerTask timeoutTask;

        Entry(DeviceCommand command, CommandQueueCallback callback) {
            this.command = command;
            this.callback = callback;
        }
    }

    public CommandQueue(int executionTimeoutMs) {
        this.executionTimeoutMs = executionTimeoutMs;
    }

    public void setExecutionTimeout(int executionTimeoutMs) {
        this.executionTimeoutMs = executionTimeoutMs;
    }

    /**
     * @throws DeviceException COMMAND_QUEUE_TOO_BIG when the command's settings allow no more
     *                         waiting commands
     */
    public void enqueue(DeviceCommand command, CommandQueueCallback callback) throws DeviceException {
        final Entry entry = new Entry(command, callback);
        synchronized (sync) {
            int maxSize = command.getSettings() != null ? command.getSettings().getMaxCommandQueueSize() : 1;
            if (queue.size() >= maxSize) {
                throw new DeviceException(ProgressErrorType.COMMAND_QUEUE_TOO_BIG, "command queue size " + queue.size() + " >= " + maxSize);
            }
            queue.add(entry);
            // A running multiple-device search does not block: the new command ends it.
            while (queue.peekFirst() != entry && !headIsRunningMultipleSearch()) {
                if (!queue.contains(entry)) {
                    return;
                }
                try {
                    sync.wait();
                } catch (InterruptedException e) {
                    queue.remove(entry);
                    sync.notifyAll();
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        callback.onCommandEnqueued();
        synchronized (sync) {
            startTimeout(entry);
        }
    }

    private boolean headIsRunningMultipleSearch() {
        Entry head = queue.peekFirst();
        return head != null && head.command.isMultipleDeviceSearch() && !head.command.isFinished();
    }

    private void startTimeout(final Entry entry) {
        if (executionTimeoutMs <= 0) {
            return;
        }
        entry.timeoutTask = new TimerTask() {
            @Override
            public void run() {
                boolean queued;
                synchronized (sync) {
                    queued = queue.contains(entry);
                }
                if (queued) {
                    LogUtil.Companion.w(TAG, "command execution timeout after " + executionTimeoutMs + "ms");
                    entry.callback.onExecutionTimeout();
                    // the finished command normally dequeues itself; make sure the queue moves on
                    synchronized (sync) {
                        if (queue.remove(entry)) {
                            sync.notifyAll();
                        }
                    }
                }
            }
        };
        timer.schedule(entry.timeoutTask, executionTimeoutMs);
    }

    /**
     * Removes the command that just finished (normally the head) and lets the next one run.
     */
    public void dequeue() {
        synchronized (sync) {
            Entry done = null;
            for (Entry entry : queue) {
                if (entry.command.isFinished()) {
                    done = entry;
                    break;
                }
            }
            if (done == null) {
                done = queue.peekFirst();
            }
            if (done != null) {
                queue.remove(done);
                if (done.timeoutTask != null) {
                    done.timeoutTask.cancel();
                }
            }
            sync.notifyAll();
        }
    }

    public int size() {
        synchronized (sync) {
            return queue.size();
        }
    }
}
