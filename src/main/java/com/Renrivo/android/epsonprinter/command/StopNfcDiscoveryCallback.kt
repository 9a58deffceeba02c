package com.renrivo.android.epsonprinter.command

import com.renrivo.android.epsonprinter.interfaces.EpsonCommandCallback

/**
 * Listen when the NFC discovery was stopped (ended).
 * @see StartNfcDiscoveryCommand and StopNfcDiscoveryCommand
 */
interface StopNfcDiscoveryCallback : EpsonCommandCallback
