package com.renrivo.labs.deviceControlLibrary;

public interface CommandQueueCallback {
    /**
     * The command is at the head of the queue and may run now.
     */
    void onCommandEnqueued();

    /**
     * The command was at the head for longer than the execution timeout.
     */
    void onExecutionTimeout();
}
