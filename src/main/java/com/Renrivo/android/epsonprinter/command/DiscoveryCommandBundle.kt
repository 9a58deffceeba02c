package com.renrivo.android.epsonprinter.command

import com.renrivo.android.epsonprinter.interfaces.DiscoveryCallback

/**
 * The running discovery: its start command and the callback that gets the found printers.
 */
internal class DiscoveryCommandBundle(
    val command: StartDiscoveryCommand,
    val callback: DiscoveryCallback
)
