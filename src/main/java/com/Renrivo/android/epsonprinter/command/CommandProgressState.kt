package com.renrivo.android.epsonprinter.command

/**
 * The possible command progress states.
 *
 * At the start of an [EpsonCommand], [EpsonCommand.getProgressState] is [CommandProgressState.CREATED].
 * The progress state is updated via [EpsonCommandCallback.onCommandProgressChanged].
 *
 * E.g.: get status command progress state procession: [CommandProgressState.CREATED], [CommandProgressState.ENQUEUED],
 * [CommandProgressState.STARTED], [CommandProgressState.CONNECTED], [CommandProgressState.PERFORMED_SUCCESSFULLY],
 * [CommandProgressState.END].
 */
enum class CommandProgressState(val value: Int) {
    /**
     * Initial state.<br>The command is created by the user.
     */
    CREATED(0),

    /**
     * The command is appended to the internal command queue.
     */
    ENQUEUED(1),

    /**
     * Reserved, set by the [PrinterManager] when starting to scan for NFC tags.
     */
    NFC_SCAN_STARTED(2),

    /**
     * Reserved, set by the [PrinterManager] when receiving the address of a printer.
     */
    PRINTER_ADDRESS_RECEIVED(3),

    /**
     * Reserved, set by the [PrinterManager] when the command execution started.
     */
    STARTED(4),

    /**
     * Reserved, set by the [PrinterManager] when a connection to a printer is successfully established.
     */
    CONNECTED(5),

    /**
     * Reserved, set by the [PrinterManager] when the command was performed successfully.
     * @see EpsonCommandCallback.onCommandSuccess
     */
    PERFORMED_SUCCESSFULLY(6),

    /**
     * Reserved, set by the [PrinterManager] when the command execution was not successful.
     * @see EpsonCommandCallback.onCommandError
     */
    PERFORMED_ERROR(7),

    /**
     * Reserved, set when the final [EpsonCommand.callback] is executed.
     */
    END(8)
}
